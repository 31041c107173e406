package MILE;

final class Battle
{
    static int[] rankThresholds=null;
    static final int[] OFFSETS={-200,-160,0,100,200}; // px
    static String[][] captions=null;
    static int selection=0;
    static Tile[][] tileSets={null,null,null,null,null};
    static int[] typeCounts=new int[10];
    static int[] defaultCellTypes=null;
    static int[][][] cellData=null;
    static int areaCount;
    static String[][] cellLabels=null;
    static int[] captionIndex=null;
    static int[] typeOrder=null;
    static int[][] subtypeCounters=null;
    static int stationFlags=1073740882;
    static int flagsB=6307842;
    static int cashSeed=1067433557;
    static int[][][] cellSlots=null;
    static int stage=1;
    static int[][] routeTable=null;
    static int[][] moveTable=null;
    static int[][] unitRecords=null;
    static int[][][] cellLayers=null;
    static int readyCount=0;
    static int unitCount=0;
    static int selectedUnit=-1;
    static int[][] objectRecords=null;
    static int objectCount=0;
    static int totalScore=0;
    static int[][][] cellHistory=null;
    static String[][] messages=null;
    static int currentPlayer=1;
    static boolean fChanged=false;
    static boolean eventPending=false;
    static boolean eventQueued=false;
    static int eventCount=0;
    static int eventWritePos=0;
    static int[] eventBuffer=null;
    static boolean[] eventHandled=new boolean[10];
    static boolean jumpRequested=false;
    static int jumpTarget=-1;
    static int focusX=0;
    static int focusY=0;
    static int activeUnit=0;
    static boolean fDemo=true;
    static final boolean[] gameMenu=new boolean[2];

    static final int[] buttonListA={0xAB,0xA4,0xA5,0xA0,0xA1,0xA3,0xA6,0x56,0x58,0xA2,0x5A,0x5C,0x5E,0x37,0x39,0x3B,
                                    -1,0x3F,0x41,0x43,0x45,0x47,0x31,0x06,0xAF,0xB0,0xB1,0xB4,0x49,0x46,0x28,0x4B};

    static boolean[] stepDone=null;
    static boolean[] stepFlags=null;
    static int movedUnits=0;
    static int trainedUnits=0;
    static int attacks=0;
    static int captures=0;
    static int tutorialStage=0;
    static boolean[] achieved=new boolean[10];
    static final int[] achievementPoints={100,200,3000,3000,5000,5000,3000,5000,3000,10000};

    private static boolean fSoundA=false;
    private static int soundCodeA=0;
    private static int[] scoreParts=new int[8];

    static void getNextDirectionCoord(int[] pUnit, int aIdx)
    {
        try { // to prevent crash
            int data=pUnit[7];
            int x_=pUnit[0];
            int y_=pUnit[1];
            // Fields 17 and 18 are cleared before the early return, so a unit without an entry
            // still gets them reset.
            pUnit[17]=0;
            pUnit[18]=0;
            if (data<0) return;
            int direction=getCellAt(data,0,x_,y_);
            int x=getCellAt(data,1,x_,y_);
            int y=getCellAt(data,2,x_,y_);
            int width=TerrainData.table[direction][3];
            int height=TerrainData.table[direction][4];
            int xA=pUnit[3];
            int yA=pUnit[4];
            if (direction==0)
            {
                if (aIdx==2)
                {
                    pUnit[3]=x-1;
                    // When the unit stands on one of the three offsetsA points, it moves to the
                    // matching offsetsB point. Otherwise x is x-1 and y stays unchanged.
                    for(int di=0;di<3;di++) 
                    {
                        int xT=x+TerrainData.offsetsA[di<<1];
                        int yT=y+TerrainData.offsetsA[(di<<1)+1];
                        if (xT==xA && yT==yA) // found unit loc
                        {
                            pUnit[3]=x+TerrainData.offsetsB[di<<1];
                            pUnit[4]=y+TerrainData.offsetsB[(di<<1)+1];
                            break;
                        }
                    }
                }
                else
                {
                    pUnit[3]=x+4;
                    pUnit[4]=y+2;
                }
            }
            else
            if (hasFlag(direction,flagsB) && aIdx==2)
            {
                pUnit[3]=x+1;
                pUnit[4]=y+4;
            }
            else
            if (hasFlag(direction,cashSeed) && aIdx==2)
            {
                pUnit[3]=x+1;
                pUnit[4]=y+4;
            }
            else
            {
                int h=TerrainData.table[direction][2];
                
                if ((h&8)!=0)
                {
                    //drop to the foot
                    pUnit[4]=y+height;
                }
                else
                if ((h&4)!=0)
                {
                    //move to the top
                    pUnit[4]=y-1;
                }
                else
                if ((h&(1|2))!=0)
                {
                    //drop to the foot, step aside to the nearer side
                    pUnit[4]=y+height;
                    // Picks the side nearer the unit: with x=10 and width 4, a unit x below 12
                    // goes to 9, otherwise to 14.
                    if (pUnit[3]<x+(width>>1))
                        pUnit[3]=x-1;
                    else
                        pUnit[3]=x+width;
                }
                else
                {
                    //fixate x, drop to the foot
                    pUnit[3]=x;
                    pUnit[4]=y+height;
                }
            }
        }
        catch (Exception e) {}
    }
    
    private static boolean dropEntry(int xC, int yC, int dTeamId)
    {
        if (dTeamId<0) return false;
        int id=dTeamId*12;
        int nCh;
        int vC=-1;
        // Each entry is a block of 12 ints. Slot 11 holds which of slots 8 to 10 is the leader, or
        // a negative value for none.
        if ((nCh=cellSlots[xC][yC][id+11])>=0)
            vC=cellSlots[xC][yC][id+nCh];
        // nothing on board
        if (vC==-1)
            return false;
        // A passenger that follows a leader (field 31) is swapped for that leader, so the whole
        // group is dropped.
        if (objectRecords[vC][31]!=-1)
            vC=objectRecords[vC][31];
        objectRecords[vC][7]=-1;
        setUnitAction(objectRecords[vC],6);
        int newLeader=-1;
        int dPassenger=-1;
        int nLast=-1;
        
        // clear occupation
        cellSlots[xC][yC][id+11]=-1;
        for (int nT=8;nT<11;nT++)
        {
            int vT;
            if ((vT=cellSlots[xC][yC][id+nT])!=-1) {
                nLast=nT;
                if (vT==vC){
                    dPassenger=nT;
                }
                else
                if (objectRecords[vT][31]==vC && objectRecords[vT][5]!=0) {
                    // the first remaining passenger takes the lead, the others attach to it
                    if (newLeader==-1) {
                        newLeader=vT;
                        objectRecords[vT][31]=-1;
                        objectRecords[vT][30]=objectRecords[vC][30]-1;
                        cellSlots[xC][yC][id+11]=nT;
                    }
                    else
                        objectRecords[vT][31]=newLeader;
                }
            }
        }
        objectRecords[vC][30]=1; // reset the counter
        // The dropped object's own slot is cleared only when it was found in the entry's passenger
        // slots.
        if (dPassenger>=0 && nLast>=0)
            cellSlots[xC][yC][id+dPassenger]=-1;
        cellSlots[xC][yC][id+3]=0;
        cellSlots[xC][yC][id+4]=0;
        cellSlots[xC][yC][id+5]=2;
        redrawBoard();
        // The display field takes the new leader's slot index (-1 if none), and always -1 when the
        // entry type is 0.
        cellData[xC][yC][2]=cellSlots[xC][yC][id+11]; // update what we have now at display
        if (cellSlots[xC][yC][id]==0) {
            cellData[xC][yC][2]=-1;
        }
        return true;
    }

    private static boolean enterFacility(int type, int minLevel, int objIdx, int mode, int xC, int yC)
    {
        int freeEntry=-1;
        for (int n=0;n<cellData[xC][yC][1];n++)
        {
            int id=n*12;
            int eType=cellSlots[xC][yC][id];
            int eLevel=cellSlots[xC][yC][id+2];
            if (eType==type && eLevel>=minLevel && cellSlots[xC][yC][id+1]>0)
            {
                for (int k=0;k<3;k++)
                {
                    if (cellSlots[xC][yC][id+8+k]==-1)
                    {
                        int state;
                        if (type==8)
                            state=cellSlots[xC][yC][id-24+7];
                        else
                            state=cellSlots[xC][yC][id+7];
                        // An entry with a non-negative state is used at once. Otherwise it is kept
                        // as a fallback, and a later matching entry replaces it.
                        if (state>=0)
                        {
                            Control.assignToFacility(xC,yC,n,objectRecords[objIdx],mode,objIdx,2);
                            return true;
                        }
                        freeEntry=n;
                        break;
                    }
                }
            }
        }
        if (freeEntry!=-1)
        {
            Control.assignToFacility(xC,yC,freeEntry,objectRecords[objIdx],mode,objIdx,2);
            return true;
        }
        return false;
    }

    private static void boardFacility(int[] pUnit, int target)
    {
        int xC=pUnit[0];
        int yC=pUnit[1];
        int id=pUnit[7]*12;
        pUnit[32]=target;
        int nCh;
        // With a leader present the unit joins its group and raises the leader's count. Otherwise
        // the unit's own slot becomes the leader slot.
        if ((nCh=cellSlots[xC][yC][id+11])>=0)
        {
            // attach to the current leader
            int leader=cellSlots[xC][yC][id+nCh];
            pUnit[31]=leader;
            objectRecords[leader][30]++;
            return;
        }
        for (int nT=8;nT<11;nT++)
        {
            if (cellSlots[xC][yC][id+nT]==pUnit[29])
            {
                cellSlots[xC][yC][id+11]=nT;
                cellSlots[xC][yC][id+3]=0;
                cellSlots[xC][yC][id+4]=0;
                cellSlots[xC][yC][id+5]=2;
                // A station entry on the focused cell gets state 0 instead of 2.
                if (xC==focusX && yC==focusY && hasFlag(cellSlots[xC][yC][id],stationFlags))
                    cellSlots[xC][yC][id+5]=0;
                redrawBoard();
                return;
            }
        }
    }

    static boolean postEvent(int code, boolean flag, boolean wide)
    {
        int type=8192;
        if (wide)
            type=1048576;
        if (queueEvent(type))
        {
            eventBuffer[eventWritePos++]=code;
            eventQueued=true;
            return true;
        }
        return false;
    }

    static boolean queueEvent(int type)
    {
        if (fDemo && gameMenu[0])
        {
            // during the first tutorial part only some event types are queued
            if ((type&0x101800)==0)
                return false;
            if (type==1048576)
                type=8192;
        }
        // The buffer holds at most ten events. At ten this always returns false, whatever
        // canProceed answers.
        if (eventCount==10 && !Control.canProceed(0,1))
            return false;
        if (eventCount<10)
        {
            eventPending=true;
            // Each event takes the player, then the type. The caller then appends its own payload
            // right after, at eventWritePos.
            eventBuffer[eventWritePos++]=currentPlayer;
            eventBuffer[eventWritePos++]=type;
            eventHandled[eventCount]=false;
            eventCount++;
            fSoundA=true;
            soundCodeA=5;
            if (type==128)
                soundCodeA=3;
            return true;
        }
        return false;
    }

    static void updateTutorial()
    {
        setHintDelay(100);
        if (!fDemo)
            return;
        gameMenu[0]=!stepDone[23];
        gameMenu[1]=stepDone[17] && !stepDone[19] || stepDone[24] && !stepDone[31];
        if (gameMenu[0])
        {
            if (!stepDone[0])
            {
                if (markStep(0,false))
                {
                    showHint(100,-1,-1,84);
                    // markStep set eventQueued; it is cleared again here after the hint.
                    eventQueued=false;
                    return;
                }
            }
            else
            {
                // Hints follow a fixed order, and only the first unmet condition is shown.
                if (!stepFlags[0]) { showHint(100,-1,-1,84); return; }
                if (movedUnits<=0) { showHint(100,-1,-1,102); return; }
                if (!stepDone[3]) { showHint(100,-1,-1,-1); return; }
                if (trainedUnits<=0) { showHint(100,-1,-1,138); return; }
                if (!stepDone[7]) { showHint(100,-1,-1,-1); return; }
                if (!stepDone[14]) { showHint(100,-1,-1,102); return; }
                if (!stepDone[4]) { showHint(100,-1,-1,-1); return; }
                if (attacks<=0) { showHint(100,-1,-1,138); return; }
                if (!stepDone[8]) { showHint(100,-1,-1,-1); return; }
                if (captures<=0) { showHint(100,-1,-1,102); return; }
                if (gameMenu[0])
                {
                    showHint(100,-1,-1,-1);
                    if (stepDone[9] && !stepDone[23])
                    {
                        jumpTarget=focusY;
                        jumpRequested=true;
                        return;
                    }
                }
            }
        }
        else
        {
            if (stepDone[16] && !stepDone[17])
            {
                if (markStep(17,false))
                {
                    // Adds two fields of unit 0 after the step code that markStep queued, since
                    // step 17 has a button entry.
                    eventBuffer[eventWritePos++]=unitRecords[0][31];
                    eventBuffer[eventWritePos++]=unitRecords[0][32];
                    gameMenu[1]=true;
                }
            }
            if (stepDone[19] && !stepDone[26])
            {
                setHintDelay(100);
                return;
            }
            if (gameMenu[1])
                showHint(100,-1,-1,102);
        }
    }

    private static void countTypes(int area)
    {
        for (int type=0;type<10;type++)
        {
            typeCounts[type]=0;
            for (int n=0;n<cellData[area].length;n++)
            {
                // Types 1 and 2 count only when the cell has at least one entry.
                if (cellData[area][n][0]==type && (type!=2 && type!=1 || cellData[area][n][1]>0))
                    typeCounts[type]++;
            }
        }
    }

    static void updateCellLabels()
    {
        for (int type=0;type<10;type++)
            typeCounts[type]=0;
        for (int k=0;k<subtypeCounters.length;k++)
            subtypeCounters[k][1]=0;
        for (int area=0;area<areaCount;area++)
        {
            for (int n=0;n<cellData[area].length;n++)
            {
                int type;
                if ((type=cellData[area][n][0])!=2 && type!=1 || cellData[area][n][1]>0)
                {
                    // Numbers run per type across all areas: the third counted cell of type 3 is
                    // labelled with its caption plus " 3". Type 0 gets no number.
                    typeCounts[type]++;
                    Display.textBuffer.setLength(0);
                    Display.textBuffer.append(captions[captionIndex[type]][0]);
                    if (type!=0)
                    {
                        Display.textBuffer.append(' ');
                        Display.textBuffer.append(typeCounts[type]);
                    }
                    if (type==1 || type==2)
                    {
                        int id=0;
                        int e=0;
                        while (e<cellData[area][n][1])
                        {
                            int eType=cellSlots[area][n][id];
                            // For types 1 and 2, a matching subtype replaces the label with the
                            // subtype caption and its running number, and the last match wins.
                            for (int k=0;k<subtypeCounters.length;k++)
                            {
                                if (eType==subtypeCounters[k][0])
                                {
                                    Display.textBuffer.setLength(0);
                                    Display.textBuffer.append(captions[subtypeCounters[k][2]][0]);
                                    Display.textBuffer.append(' ');
                                    Display.textBuffer.append(++subtypeCounters[k][1]);
                                }
                            }
                            e++;
                            id+=12;
                        }
                    }
                    // Cells not counted keep their previous label.
                    cellLabels[area][n]=Display.textBuffer.toString();
                }
            }
        }
        System.gc();
    }

    static void addExperience(int unit, int amount)
    {
        unitRecords[unit][59]+=amount;
        updateRank(unit);
    }

    static void updateRank(int unit)
    {
        int partner;
        if ((partner=partnerOf(unit))<0)
            return;
        if (unitRecords[unit][59]<=0)
            unitRecords[unit][59]=0;
        // Experience is clamped to the last threshold, and a value between the last two thresholds
        // falls back to the second-last. Units without a partner are left unclamped.
        if (unitRecords[unit][59]>=rankThresholds[rankThresholds.length-1])
            unitRecords[unit][59]=rankThresholds[rankThresholds.length-1];
        else if (unitRecords[unit][59]>=rankThresholds[rankThresholds.length-2])
            unitRecords[unit][59]=rankThresholds[rankThresholds.length-2];
        unitRecords[unit][54]=4;
        // Rank is 4 if no threshold is reached, else 4<<(k+1) for the last threshold k met: k=0
        // gives 8, k=2 gives 32.
        for (int k=0;k<rankThresholds.length;k++)
        {
            if (unitRecords[unit][59]>=rankThresholds[k])
                unitRecords[unit][54]=4<<(k+1);
        }
        // The partner mirrors rank and experience, so both always hold the same values.
        unitRecords[partner][54]=unitRecords[unit][54];
        unitRecords[partner][59]=unitRecords[unit][59];
    }

    static int halfValue(int row, int col)
    {
        return TerrainData.metrics[row][col]>>1;
    }

    /**
     * Bits 31 and above always answer false: 1<<31 is the sign bit, and Java masks shift counts to
     * five bits, so bit 32 would otherwise test bit 0.
     */
    static boolean hasFlag(int bit, int mask)
    {
        if (bit>=31)
            return false;
        if ((1<<bit&mask)!=0)
            return true;
        return false;
    }

    static boolean completeStep(int step)
    {
        return markStep(step,false);
    }

    private static boolean markStep(int step, boolean force)
    {
        if (!fDemo)
            return false;
        // Step 7 can complete only while tutorialStage is 1.
        if (step==7 && tutorialStage!=1)
            return false;
        if (!stepDone[step] || force)
        {
            boolean done=false;
            // A -1 entry, as at step 16, completes the step without queueing an event. Otherwise
            // the step number is the event payload.
            if (buttonListA[step]==-1)
            {
                done=true;
                eventQueued=true;
            }
            else if (queueEvent(4096))
            {
                eventBuffer[eventWritePos++]=step;
                done=true;
                eventQueued=true;
            }
            if (done)
            {
                stepDone[step]=true;
                // Step 23 ends the first tutorial part, so the menu flags are recomputed at once.
                if (step==23)
                    updateTutorial();
                return true;
            }
        }
        return false;
    }

    static void resetCell(int area, int n)
    {
        cellData[area][n][1]=0;
        cellData[area][n][2]=-1;
        cellData[area][n][3]=0;
        cellData[area][n][4]=0;
        cellData[area][n][5]=0;
        cellData[area][n][6]=0;
        cellData[area][n][7]=0;
        cellData[area][n][0]=defaultCellTypes[n];
        // Area 0 cell 0 never evicts its occupants; elsewhere objects and units on the cell are
        // placed at 0,0.
        if (area!=0 || n!=0)
        {
            for (int k=objectCount-1;k>=0;k--)
            {
                if (objectRecords[k][0]==area && objectRecords[k][1]==n)
                {
                    setUnitAction(objectRecords[k],6);
                    placeObject(k,0,0);
                }
            }
            for (int k=unitCount-1;k>=0;k--)
            {
                if (unitRecords[k][0]==area && unitRecords[k][1]==n)
                {
                    // Units with field 21 equal to 2 also lose field 6.
                    if (unitRecords[k][21]==2)
                        unitRecords[k][6]=-1;
                    unitRecords[k][7]=-1;
                    setUnitAction(unitRecords[k],1);
                    placeUnit(k,0,0);
                }
            }
        }
    }

    static void unlockAchievement(int n)
    {
        if (n<10 && !achieved[n])
        {
            achieved[n]=true;
            addScore(achievementPoints[n],4);
            // The achievement number is the event payload. The score is added even when the event
            // is refused.
            if (queueEvent(524288))
            {
                eventBuffer[eventWritePos++]=n;
                eventQueued=true;
            }
            for (int k=0;k<achieved.length;k++)
            {
                if (!achieved[k])
                    return;
            }
            // all of them unlocked
            postEvent(62,true,false);
        }
    }

    static void addScore(int points, int category)
    {
        // The category indexes the eight score parts.
        scoreParts[category]+=points;
        totalScore+=points;
        refreshScore();
    }

    static boolean hasPendingTarget(int unit)
    {
        if (getPendingTarget(unit)!=-1)
            return true;
        return false;
    }

    private static int getPendingTarget(int unit)
    {
        // A target is pending only when set and field 44 is zero or below.
        if (unitRecords[unit][43]!=-1 && unitRecords[unit][44]<=0)
            return unitRecords[unit][43];
        return -1;
    }

    static void clearPendingTarget(int unit)
    {
        // readyCount drops only for a pending target and never goes below zero.
        if (hasPendingTarget(unit) && --readyCount<0)
            readyCount=0;
        unitRecords[unit][43]=-1;
        unitRecords[activeUnit][40]=0;
    }
}
