package MILE;

// The game's texts: message and hint groups, menu and name labels, and the dialog and help pages.
final class GameStrings {
    /** Hints, messages, page titles and skill lines (Battle.hints). */
    static String[][] hintTexts = {
        /* 0 */ {
            "Kind to patients", "Very kind to patients", "Patients adore them",
            "Works well with others", "Great team player", "Brings any team together",
            "Works quickly", "Works very quickly", "Lightning fast worker", "Rarely tired",
            "Hardly ever tired", "Never gets tired", "Keeps things tidy", "Very tidy",
            "Spotlessly tidy", "Tells jokes", "Very funny", "Makes everyone laugh", "Patient",
            "Very patient", "Endlessly patient", "Well organised", "Very well organised",
            "Planning genius", "Stays calm", "Calm under pressure", "Never panics", "Can cook",
            "Good cook", "Brilliant cook", "Plays guitar", "Good musician", "Gifted musician",
            "Sporty", "Very sporty", "Star athlete", "Speaks two languages",
            "Speaks four languages", "Speaks six languages", "Good with computers",
            "Computer expert", "Computer wizard", "Good listener", "Great listener",
            "Everyone's confidant", "Handy with tools", "Very handy", "Can fix anything",
            "Knows every street in town", "Grows prize tomatoes", "Great at chess",
            "Draws funny cartoons"
        },
        /* 1 */ {
            "Caring for patients", "Teamwork", "Working faster", "Staying fit", "Keeping tidy",
            "Cheering up", "Patience", "Getting organised", "Staying calm", "Cooking", "Music",
            "Sport", "Languages", "Computers", "Listening", "Fixing things", "Finding the way",
            "Gardening", "Chess", "Drawing"
        },
        /* 2 */ {"You are in debt, so", "no course can be started."},
        /* 3 */ {"and their partner"},
        /* 4 */ {"and"},
        /* 5 */ {"cannot start a new course yet."},
        /* 6 */ {"Tip: select a room on the hospital screen to buy equipment or to see its staff."},
        /* 7 */ {"Finish the earlier courses first."},
        /* 8 */ {"has left the hospital."},
        /* 9 */ {"has finished a team course."},
        /* 10 */ {"are no longer a team."},
        /* 11 */ {"have finished all four team courses! Bonus: $5000"},
        /* 12 */ {""}, /* 13 */ {""}, /* 14 */ {""}, /* 15 */ {""}, /* 16 */ {""}, /* 17 */ {""},
        /* 18 */ {""}, /* 19 */ {""}, /* 20 */ {""}, /* 21 */ {""}, /* 22 */ {""}, /* 23 */ {""},
        /* 24 */ {""}, /* 25 */ {""}, /* 26 */ {""}, /* 27 */ {""}, /* 28 */ {""}, /* 29 */ {""},
        /* 30 */ {""}, /* 31 */ {""}, /* 32 */ {""}, /* 33 */ {""}, /* 34 */ {""}, /* 35 */ {""},
        /* 36 */ {""}, /* 37 */ {""}, /* 38 */ {""},
        /* 39 */ {"Every disease has now been cured at least once.", "Well done!"},
        /* 40 */ {
            "Your budget is below zero!", "If your debt goes past the debt limit, the game is over."
        },
        /* 41 */ {"No staff can be hired right now. Follow the tutorial hints first."},
        /* 42 */ {"Personality:"},
        /* 43 */ {"Cheerful", "Calm", "Moody", "Shy", "Chatty"},
        /* 44 */ {"It is 20:30. The day ends at 21:00.", "Then you will see the day report."},
        /* 45 */ {"Achievement unlocked!"},
        /* 46 */ {
            "Five patients cured", "Steady start", "First repair", "Busy hospital",
            "Tricky diagnosis", "Half a million", "Star host", "Problem solver", "Top equipment",
            "Top hospital"
        },
        /* 47 */ {"Bonus points:"},
        /* 48 */ {"Hospital rating"},
        /* 49 */ {"Your nurse will look after the patients.", "Now watch your hospital at work!"},
        /* 50 */ {""},
        /* 51 */ {"Not known yet.", "Cure a patient", "to find out."},
        /* 52 */ {""}, /* 53 */ {""},
        /* 54 */ {"Our staff helped everyone.", "The hospital rating has gone up!"},
        /* 55 */ {
            "Your receptionist is ready to check patients in.",
            "Next, patients need a room where a doctor can find out what is wrong with them."
        },
        /* 56 */ {""},
        /* 57 */ {
            "Your doctor will examine patients in the diagnosis room.",
            "Once a patient is diagnosed, they need treatment."
        },
        /* 58 */ {"Problem solved for"},
        /* 59 */ {"Tip: the day report at the end of each day shows your income and expenses."},
        /* 60 */ {" Still has a problem:", "A colleague with the right skill can help."},
        /* 61 */ {""},
        /* 62 */ {"Amazing! You have unlocked every achievement."},
        /* 63 */ {"Staff members can have problems too.", "Let's look at your receptionist "},
        /* 64 */ {"Open Staff, then Staff list, and select that name."},
        /* 65 */ {
            "These pages show the skills of a staff member and any problem they have.",
            "A colleague with the right skill can help solve it."
        },
        /* 66 */ {""},
        /* 67 */ {"In the staff menu, Status shows these pages at any time."},
        /* 68 */ {""},
        /* 69 */ {
            "Tip: staff with a problem work more slowly. Their names are shown in colour in the staff list."
        },
        /* 70 */ {
            "Your hospital rating is falling!", "Cure patients quickly and keep your staff happy."
        },
        /* 71 */ {
            "The bandaging table is in place.", "Treatment equipment needs a specialist to work it."
        },
        /* 72 */ {
            "Look:", "could be a good team.", "Team members help each other with their problems."
        },
        /* 73 */ {
            "Your staff can learn from each other.", "This staff member needs help with:",
            "Check the skills of your other staff to find a good partner."
        },
        /* 74 */ {"A staff member was dismissed"},
        /* 75 */ {
            "The team course is complete.", "Teams that learn together work better and are happier."
        },
        /* 76 */ {""}, /* 77 */ {""}, /* 78 */ {""}, /* 79 */ {""}, /* 80 */ {""}, /* 81 */ {""},
        /* 82 */ {""}, /* 83 */ {""}, /* 84 */ {""}, /* 85 */ {""},
        /* 86 */ {
            "The examination desk is ready.", "Now hire a doctor: open Staff, then Hire staff."
        },
        /* 87 */ {""},
        /* 88 */ {
            "Hire a specialist to work the treatment equipment: open Staff, then Hire staff."
        },
        /* 89 */ {""},
        /* 90 */ {
            "Patients also need looking after while they wait.", "Hire a nurse from the Staff menu."
        },
        /* 91 */ {""},
        /* 92 */ {"Tip: better equipment levels go on sale as your hospital rating grows."},
        /* 93 */ {""},
        /* 94 */ {"Tip: use Speed in the pause menu to make time run slower or faster."},
        /* 95 */ {""},
        /* 96 */ {"None"},
        /* 97 */ {"No patients", "diagnosed yet."},
        /* 98 */ {""},
        /* 99 */ {"Emergency call"},
        /* 100 */ {"We could not help in time.", "The hospital rating has gone down."},
        /* 101 */ {""},
        /* 102 */ {"Income today"},
        /* 103 */ {"Expenses today"},
        /* 104 */ {""},
        /* 105 */ {"Time"},
        /* 106 */ {"Day"},
        /* 107 */ {"Profile"},
        /* 108 */ {""}, /* 109 */ {""},
        /* 110 */ {"mood"},
        /* 111 */ {""},
        /* 112 */ {"Courses you can start:"},
        /* 113 */ {"No more courses can be started for now."},
        /* 114 */ {"This course would take you", "past your debt limit."},
        /* 115 */ {"No special skills"},
        /* 116 */ {""}, /* 117 */ {""},
        /* 118 */ {"are getting to know each other"},
        /* 119 */ {"become a team"},
        /* 120 */ {"fallen out"},
        /* 121 */ {""}, /* 122 */ {""}, /* 123 */ {""},
        /* 124 */ {"Yearly salary:"},
        /* 125 */ {"Colleagues"},
        /* 126 */ {"Skills"},
        /* 127 */ {""},
        /* 128 */ {"Overview"},
        /* 129 */ {""}, /* 130 */ {""},
        /* 131 */ {"Rating this year"},
        /* 132 */ {""}, /* 133 */ {""}, /* 134 */ {""}, /* 135 */ {""}, /* 136 */ {""},
        /* 137 */ {""}, /* 138 */ {""},
        /* 139 */ {"A staff member has quit", "Hire a replacement if needed."},
        /* 140 */ {"New staff member", "Welcome to the team!"},
        /* 141 */ {""}, /* 142 */ {""},
        /* 143 */ {"Training"},
        /* 144 */ {""}, /* 145 */ {""}, /* 146 */ {""}, /* 147 */ {""}, /* 148 */ {""},
        /* 149 */ {""},
        /* 150 */ {
            "1. Getting to know you", "2. Sharing the work", "3. Solving problems", "4. Master team"
        },
        /* 151 */ {""},
        /* 152 */ {"Patients we could not treat "},
        /* 153 */ {""}, /* 154 */ {""},
        /* 155 */ {"Debt limit:"},
        /* 156 */ {""},
        /* 157 */ {"Diagnosis"},
        /* 158 */ {"Treatment"},
        /* 159 */ {"Good morning! The hospital is open."},
        /* 160 */ {
            "Build a diagnosis room: open the menu, choose Build, then Diagnosis room.",
            "Then buy an examination desk for it."
        },
        /* 161 */ {
            "Build a treatment room: open the menu, choose Build, then Treatment room.",
            "Then buy a bandaging table for it."
        },
        /* 162 */ {
            "Your hospital is open for business!",
            "More patients will now come every day. Keep an eye on your money."
        },
        /* 163 */ {
            "Patients drop litter.",
            "Hire a cleaner from the Staff menu to keep the hospital clean."
        },
        /* 164 */ {
            "A famous guest will visit your hospital soon.", "Make sure there is no long wait!"
        },
        /* 165 */ {
            "Equipment wears out a little with every use.",
            "Select it and choose Repair. Maintenance staff will then fix it."
        },
        /* 166 */ {
            "Tip: open Hospital status in the menu to see your budget, the time and your rating."
        },
        /* 167 */ {""}, /* 168 */ {""}, /* 169 */ {""}, /* 170 */ {""},
        /* 171 */ {
            "Welcome to your new hospital!",
            "Build rooms, buy equipment, hire staff and cure patients. Earn money and stay out of debt.",
            "[Patients check in at reception first. Open the menu, choose Staff, then Hire staff, and hire a receptionist."
        },
        /* 172 */ {"Last day's income"},
        /* 173 */ {"Last day's expenses"},
        /* 174 */ {
            "Your hospital has reached a new level!", "New kinds of patients will now arrive."
        },
        /* 175 */ {
            "Two staff members have become a team.",
            "Select one of them and choose Team course to make the team stronger."
        },
        /* 176 */ {
            "A staff member has a problem with:",
            "Find a colleague who is good at this. Working together, they can solve it."
        },
        /* 177 */ {"Staff who get along well can form a team."},
        /* 178 */ {"Current problem"},
        /* 179 */ {""},
        /* 180 */ {
            "Training has started.",
            "The staff member will be away for a while and come back with a higher level."
        },
        /* 181 */ {""}, /* 182 */ {""},
        /* 183 */ {
            "There is no receptionist!", "Patients cannot check in. Hire one from the Staff menu."
        },
        /* 184 */ {""},
        /* 185 */ {
            "Your hospital has reached a new level!",
            "New kinds of patients will arrive, and better equipment is now on sale."
        },
        /* 186 */ {"Staff member:"}
    };

    /** Menu rows, titles, soft keys, names and short messages (Battle.labels). Groups 197..228 name object kinds 0..31. */
    static String[][] menuLabels = {
        /* 0 */ {"Enable sound?"},
        /* 1 */ {"Are you sure?"},
        /* 2 */ {"No"},
        /* 3 */ {"Yes"},
        /* 4 */ {"Select"},
        /* 5 */ {"OK"},
        /* 6 */ {"Back"},
        /* 7 */ {"Exit"},
        /* 8 */ {"Menu"},
        /* 9 */ {"Paused"},
        /* 10 */ {"Continue"},
        /* 11 */ {"New game"},
        /* 12 */ {"Options"},
        /* 13 */ {"Help"},
        /* 14 */ {"Close"},
        /* 15 */ {"Sound on"},
        /* 16 */ {"Sound off"},
        /* 17 */ {"About"},
        /* 18 */ {""},
        /* 19 */ {"Reception"},
        /* 20 */ {"Diagnosis"},
        /* 21 */ {"Treatment"},
        /* 22 */ {"Operating theatre"},
        /* 23 */ {"Recovery ward"},
        /* 24 */ {"Workshop"},
        /* 25 */ {"Rooms"},
        /* 26 */ {""},
        /* 27 */ {"Status"},
        /* 28 */ {""}, /* 29 */ {""}, /* 30 */ {""},
        /* 31 */ {"Equipment"},
        /* 32 */ {""}, /* 33 */ {""},
        /* 34 */ {"Operating theatre"},
        /* 35 */ {"Hospital"},
        /* 36 */ {"Choose a room"},
        /* 37 */ {"Budget"},
        /* 38 */ {"Information"},
        /* 39 */ {"Sell"},
        /* 40 */ {"Diagnosis room"},
        /* 41 */ {"Treatment room"},
        /* 42 */ {"Maintenance"},
        /* 43 */ {""}, /* 44 */ {""},
        /* 45 */ {"Physio room"},
        /* 46 */ {"Staff"},
        /* 47 */ {"Hire staff"},
        /* 48 */ {"Support staff"},
        /* 49 */ {"Care staff"},
        /* 50 */ {"Doctors"},
        /* 51 */ {"Other staff"},
        /* 52 */ {"Cleaner"},
        /* 53 */ {"Nurse"},
        /* 54 */ {"Paramedic"},
        /* 55 */ {"Lab assistant"},
        /* 56 */ {"Doctor"},
        /* 57 */ {
            // 0..40 first names of staff types 1, 2, 3, 7, 8, 9
            "Adam", "Alan", "Albert", "Alex", "Andrew", "Arthur", "Ben", "Bruno", "Carl", "Charles",
            "Colin", "Daniel", "David", "Dennis", "Edward", "Eric", "Frank", "George", "Gordon",
            "Harry", "Henry", "Hugo", "Ian", "Jack", "James", "Jonas", "Kevin", "Leo", "Luke",
            "Martin", "Max", "Neil", "Oliver", "Oscar", "Paul", "Peter", "Ray", "Sam", "Simon", "Tom",
            "Victor",
            // 41..76 first names of staff types 0, 4, 5, 6
            "Alice", "Amy", "Anna", "Beth", "Carla", "Chloe", "Clara", "Daisy", "Diana", "Ella",
            "Emma", "Eva", "Fiona", "Grace", "Hannah", "Helen", "Iris", "Jane", "Julia", "Kate",
            "Laura", "Lily", "Lucy", "Maria", "Martha", "Mia", "Nina", "Olivia", "Paula", "Rosa",
            "Ruth", "Sara", "Sophie", "Tina", "Vera", "Zoe",
            // 77..160 last names
            "Ashby", "Barlow", "Beckett", "Birchall", "Bramley", "Brookes", "Carden", "Chalk", "Colby",
            "Cranfield", "Dalton", "Denholm", "Drake", "Dunmore", "Eastwood", "Ellery", "Farley",
            "Fenwick", "Finchley", "Fletcher", "Garside", "Gilmore", "Goodall", "Greaves", "Hadley",
            "Hartwell", "Hollins", "Horton", "Ibbott", "Ingram", "Jarvis", "Jessop", "Kemble",
            "Kingsley", "Lacey", "Langford", "Lowther", "Maddox", "Marlow", "Merriman", "Millward",
            "Moffat", "Nettleton", "Norbury", "Oakley", "Ormerod", "Padgett", "Pennock", "Pickering",
            "Quarry", "Radley", "Redfern", "Rowntree", "Rushton", "Sadler", "Sherwood", "Skelton",
            "Stanway", "Stroud", "Sumner", "Tallis", "Thorley", "Tidmarsh", "Towler", "Upton",
            "Varley", "Waddell", "Wainwright", "Warburton", "Westbrook", "Whitlock", "Wickham",
            "Winstanley", "Woodcock", "Yardley", "Yates", "Ackroyd", "Blythe", "Catchpole", "Dimmock",
            "Elsworth", "Fairbrother", "Hebden", "Kettering"
        },
        /* 58 */ {""},
        /* 59 */ {"Ready"},
        /* 60 */ {""}, /* 61 */ {""},
        /* 62 */ {"Corridor"},
        /* 63 */ {"Repair requested.", "Waiting for", "maintenance staff."},
        /* 64 */ {"The repair is", "under way."},
        /* 65 */ {"Maintenance staff", "are on their way."},
        /* 66 */ {"No maintenance staff", "are free. Hire some", "in the Staff menu."},
        /* 67 */ {"This equipment is", "in perfect condition."},
        /* 68 */ {"Skills:"},
        /* 69 */ {""},
        /* 70 */ {"Repair"},
        /* 71 */ {""}, /* 72 */ {""}, /* 73 */ {""}, /* 74 */ {""}, /* 75 */ {""},
        /* 76 */ {"Pharmacist"},
        /* 77 */ {"Pharmacy"},
        /* 78 */ {"Start a new game?", "Your saved game", "will be lost."},
        /* 79 */ {""},
        /* 80 */ {"Resume"},
        /* 81 */ {"Main menu"},
        /* 82 */ {""}, /* 83 */ {""},
        /* 84 */ {"Day"},
        /* 85 */ {
            "Twisted ankle", "Sniffles", "Scratchy throat", "Cracked wrist", "Fuzzy vision",
            "Puffy eyes", "Ringing ears", "Toothache", "Blotchy skin", "Wheezy chest",
            "Tickly cough", "Dehydration", "Stiff back", "Tummy ache", "Sleepless nights",
            "Sugar slump", "Grumbling appendix", "Itchy rash", "Dizzy spells", "Hay fever",
            "Aching feet", "Burning fever", "Total exhaustion", "Lost voice", "Knotted gut",
            "Lingering flu", "Stubborn warts", "Mystery fatigue", "Racing heart", "Foggy memory",
            "Creaky heart valve", "Rare blood disorder"
        },
        /* 86 */ {""}, /* 87 */ {""},
        /* 88 */ {"Voice clinic"},
        /* 89 */ {""}, /* 90 */ {""}, /* 91 */ {""}, /* 92 */ {""},
        /* 93 */ {"Staff room"},
        /* 94 */ {""}, /* 95 */ {""},
        /* 96 */ {"Ear clinic"},
        /* 97 */ {"Examination room"},
        /* 98 */ {"Laboratory"},
        /* 99 */ {""},
        /* 100 */ {"Other costs"},
        /* 101 */ {""}, /* 102 */ {""}, /* 103 */ {""},
        /* 104 */ {"Specialist"},
        /* 105 */ {""},
        /* 106 */ {"Play the tutorial?"},
        /* 107 */ {"Allergy clinic"},
        /* 108 */ {"Cooling room"},
        /* 109 */ {""},
        /* 110 */ {"Nutrition clinic"},
        /* 111 */ {""},
        /* 112 */ {"Plaster room"},
        /* 113 */ {"News"},
        /* 114 */ {"The hospital cannot", "take on more staff."},
        /* 115 */ {"There is no space", "for new staff here."},
        /* 116 */ {"Go to this room?"},
        /* 117 */ {"is badly worn.", "Repair it soon!"},
        /* 118 */ {""}, /* 119 */ {""},
        /* 120 */ {"X-ray room"},
        /* 121 */ {"Scanner room"},
        /* 122 */ {"Gene lab"},
        /* 123 */ {"Bandaging room"},
        /* 124 */ {"Foot clinic"},
        /* 125 */ {"Eye clinic"},
        /* 126 */ {"Dental room"},
        /* 127 */ {"Skin clinic"},
        /* 128 */ {"Breathing clinic"},
        /* 129 */ {"Drip room"},
        /* 130 */ {"with", "or", "and", "to", "have"},
        /* 131 */ {""},
        /* 132 */ {"Porter"},
        /* 133 */ {""}, /* 134 */ {""}, /* 135 */ {""}, /* 136 */ {""},
        /* 137 */ {"Training complete!", "Back at work"},
        /* 138 */ {"Training"},
        /* 139 */ {"Level "},
        /* 140 */ {"Level 1"},
        /* 141 */ {"Level 2"},
        /* 142 */ {"Level 3"},
        /* 143 */ {"Level 4"},
        /* 144 */ {
            "Bus crash in town", "Fire at the old mill", "Pile-up on the bypass",
            "Gym roof collapsed", "Crush at a concert"
        },
        /* 145 */ {
            "Bad food at a fair", "Flu at a school", "Heatwave in the city",
            "Bad clams at a wedding"
        },
        /* 146 */ {"- help needed!", "- hurry!", "- many hurt!"},
        /* 147 */ {"Emergency call"},
        /* 148 */ {"hours"},
        /* 149 */ {""},
        /* 150 */ {"Team course"},
        /* 151 */ {"Speed", "Slow", "Normal", "Fast"},
        /* 152 */ {"Value"},
        /* 153 */ {"Sleep clinic"},
        /* 154 */ {""},
        /* 155 */ {"Laser room"},
        /* 156 */ {"Cardiac unit"},
        /* 157 */ {"Memory clinic"},
        /* 158 */ {""},
        /* 159 */ {"Dismiss"},
        /* 160 */ {"Equipment"},
        /* 161 */ {"Construction"},
        /* 162 */ {"Salaries"},
        /* 163 */ {"Relations"},
        /* 164 */ {"Diseases"},
        /* 165 */ {"Build"},
        /* 166 */ {"Treatment level 1"},
        /* 167 */ {"Treatment level 2"},
        /* 168 */ {"Treatment level 3"},
        /* 169 */ {"Treatment level 4"},
        /* 170 */ {"Diagnosis level 1"},
        /* 171 */ {"Diagnosis level 2"},
        /* 172 */ {"Diagnosis level 3"},
        /* 173 */ {"Diagnosis level 4"},
        /* 174 */ {"Medical staff"},
        /* 175 */ {""},
        /* 176 */ {"Staff list"},
        /* 177 */ {""},
        /* 178 */ {"Hospital status"},
        /* 179 */ {"Item"},
        /* 180 */ {"In use"},
        /* 181 */ {"Broken"},
        /* 182 */ {"Tips"},
        /* 183 */ {"VIP guest"},
        /* 184 */ {"loved the visit and", "praised our hospital!"},
        /* 185 */ {"was happy with", "the care we gave."},
        /* 186 */ {"complained about", "the long wait."},
        /* 187 */ {"Take in the patients?"},
        /* 188 */ {"Condition"},
        /* 189 */ {""},
        /* 190 */ {"Achievements"},
        /* 191 */ {"More games"},
        /* 192 */ {""},
        /* 193 */ {"Basic ", "Standard ", "Advanced ", "Expert "},
        /* 194 */ {""},
        /* 195 */ {"Thank you for playing!", "Quit now and visit", "the game portal?"},
        /* 196 */ {"Find more games", "on the game portal?", "It opens when", "you quit."},
        /* 197 */ {"Pharmacy counter"},
        /* 198 */ {"Examination desk"},
        /* 199 */ {"Operating table"},
        /* 200 */ {"Waiting bench"},
        /* 201 */ {"Hearing booth"},
        /* 202 */ {"Reception desk"},
        /* 203 */ {"Massage table"},
        /* 204 */ {"Reception counter"},
        /* 205 */ {"Check-in point"},
        /* 206 */ {"Recovery bed"},
        /* 207 */ {"Diet station"},
        /* 208 */ {"Sleep pod"},
        /* 209 */ {"Dental chair"},
        /* 210 */ {"Skin lamp"},
        /* 211 */ {"Lab analyser"},
        /* 212 */ {"Inhaler station"},
        /* 213 */ {"Drip stand"},
        /* 214 */ {"Voice booth"},
        /* 215 */ {"Allergy booth"},
        /* 216 */ {"Plaster bench"},
        /* 217 */ {"Ice bath"},
        /* 218 */ {"X-ray machine"},
        /* 219 */ {"Body scanner"},
        /* 220 */ {"Gene therapy unit"},
        /* 221 */ {"Bandaging table"},
        /* 222 */ {"Foot spa"},
        /* 223 */ {"Eye test unit"},
        /* 224 */ {"Laser unit"},
        /* 225 */ {"Heart monitor"},
        /* 226 */ {"Memory trainer"},
        /* 227 */ {"Potted plant"},
        /* 228 */ {"Drinks machine"}
    };

    /** Dialog texts of screens 171, 170, 172; entry 3 is replaced at start; 4..12 are the help tabs. '\n' breaks a line, '[' a page. */
    static String[][] helpTexts = {
        /* 0 */ {
            "Hospital director", "", "A hospital management game for your phone.",
            "Build rooms, buy equipment, hire staff and cure your patients.", "", "Version 1.0"
        },
        /* 1 */ {
            "Goal",
            "Run a hospital: build rooms, buy equipment, hire staff and cure patients. Every cure earns money.",
            "Stay out of debt: going past the debt limit ends the game.", "[Controls",
            "Up/Down or 2/8: move in menus and pages.", "Left/Right or 4/6: change menu page or tab.",
            "Fire or 5: select.", "Left soft key: select. Right soft key: back.",
            "[Getting started",
            "Choose New game and play the tutorial. It shows the first steps one by one."
        },
        /* 2 */ {
            "Keep enough staff for every room.", "Hire a cleaner before litter piles up.",
            "Repair equipment before it breaks down."
        },
        /* 3 */ {""},
        /* 4 */ {
            "GOAL",
            "Run the hospital well: build rooms, buy equipment, hire staff and cure patients.",
            "Cured patients pay. Salaries and equipment cost money.",
            "Stay out of debt: going past the debt limit ends the game."
        },
        /* 5 */ {
            "CONTROLS", "Up/Down or 2/8: move up and down.",
            "Left/Right or 4/6: change menu page or tab.", "Fire or 5: select.",
            "Left soft key: select.", "Right soft key: back."
        },
        /* 6 */ {
            "ROOMS",
            "In a diagnosis room a doctor finds out what a patient has. In a treatment room the patient is cured.",
            "Choose Build in the menu to open a new room."
        },
        /* 7 */ {
            "EQUIPMENT",
            "Select a room to buy equipment for it. Higher levels cost more and handle harder cases.",
            "Equipment wears out with use. Choose Repair before it breaks down."
        },
        /* 8 */ {
            "STAFF",
            "Receptionists check patients in. Doctors diagnose, specialists treat, nurses care and pharmacists hand out medicine.",
            "Maintenance staff repair, cleaners tidy up and porters move patients.",
            "Training raises a staff member's level."
        },
        /* 9 */ {
            "PATIENTS",
            "Patients check in, get a diagnosis, then go to the room that treats their illness.",
            "If no room can treat them, they leave unhappy. Diseases in the menu shows what each illness needs."
        },
        /* 10 */ {
            "MONEY", "Each cure earns money. Salaries are paid every day.",
            "The day report at 21:00 shows income and expenses.",
            "Hospital status shows your budget and the debt limit."
        },
        /* 11 */ {
            "TEAMS",
            "Staff who get along can form a team. A team member can help a colleague with a problem.",
            "Team courses make a team stronger."
        },
        /* 12 */ {
            "NEWS",
            "News collects messages, tutorial hints and events such as emergency calls and famous visitors.",
            "A higher hospital rating brings new patients and better equipment."
        }
    };
}
