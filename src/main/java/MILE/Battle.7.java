package MILE;

final class Battle {
  static final int[] OFFSETS = {-200, -160, 0, 100, 200};
  private static Effect[] effects = null;
  private static boolean debugMode;
  static Tile[][] cachedEntries = {null, null, null, null, null};
  static int[][][] cellData = null;
  static int[] bonusList = null;
  static int currentTileA = 0;
  static int currentTileB = 0;
  static int[][] mapCells = null;
  static int[][] categoryItems = null;
  static int[][] lastHits = null;
  static int flagsA = 1073740882;
  static int flagsB = 6307842;
  static int cashSeed = 1067433557;
  static int[][][] cellStates = null;
  static int[][][] cellSlots = null;
  static int FIELD_W = 2;
  static int FIELD_STRIDE = 6;
  static int[][] blockRecords = null;
  static int[][] units = null;
  static int bufferA = 0;
  static int actionCounter = 0;
  static int unitCount = 0;
  static int[][] objectRecords = null;
  static int[] attackDelays = null;
  static int[] moveDelays = null;
  static int celebrityCount = 0;
  static int counterD = 0;
  static int alertCount = 0;
  static int keys = 0;
  static int[][] diseaseStats = null;
  private static long lastKeyA = -1L;
  private static long lastKeyB = -1L;
  static boolean needsRedraw = false;
  static int activeSlot = 0;
  static int[][][] cellTable = null;
  static int[][] queueData = null;
  static int queueSize = 0;
  static int sequenceIndex = 0;
  static final int[] itemIds = new int[68];
  static int anchorX = 0;
  static int anchorY = 0;
  static int originX = 0;
  static int originY = 0;
  static int rowStride = 0;
  static int viewHeight = 0;
  static int camX = 0;
  static int camY = 0;
  static int scrollDx = 0;
  static int scrollDy = 0;
  static int[] drawBuffer = null;
  static int frameDelta = 0;
  static boolean autoSelect = false;
  static boolean changed = false;
  static int cellBufferCount = 0;
  static int[] cellBuffer = null;
  static boolean[] dismissed = new boolean[10];
  static boolean forceRedraw = false;
  static int boardX = 0;
  static int boardY = 0;
  static int pendingSprite = 0;
  static int entryCount = 0;
  static int[][] entries = null;

  static void drawScene(boolean render) {
    scrollDx = 0;
    scrollDy = 0;
    int target = -1;
    int kind = 0;
    if (queueSize > 0) {
      target = queueData[sequenceIndex][1];
      kind = queueData[sequenceIndex][0];
    }
    if (isKeyPressed(163852) && target >= 0) {
      GameCanvas.buildActionMenu(target, kind);
    }
    if (queueSize > 0) {
      if (isKeyPressed(32772)) {
        moveCursor(-1);
        forceRedraw = true;
      } else if (isKeyPressed(131080)) {
        moveCursor(1);
        forceRedraw = true;
      } else if (isKeyPressed(65552)) {
        activateEntry(0);
      } else if (queueData[sequenceIndex][0] == 1) {
        int entry = queueData[sequenceIndex][1];
        // the selected unit left the current board: reset the menu and redo the frame
        if (units[entry][0] != boardX || units[entry][1] != boardY) {
          GameCanvas.buildActionMenu(-1, -1);
          drawScene(render);
          return;
        }
        camX = units[entry][3];
        camY = units[entry][4];
        handleTouch();
        scrollDx = units[entry][17];
      }
    } else {
      // With no queue the camera centers on the view, except on board kind 0, which uses a fixed
      // cell.
      camX = rowStride >> 1;
      camY = viewHeight >> 1;
      if (cellData[boardX][boardY][0] == 0) {
        camX = 12;
        camY = 4;
      }
      handleTouch();
    }
    if (render) {
      Helper.resetMarkers();
      // Cells are 24 pixels; scrollDx comes from the selected unit's 17.
      int x = originX + scrollDx + (camX - anchorX) * 24;
      int y = originY + (camY - anchorY) * 24;
      if (x != 192 && y != 67) {
        Helper.addMarker(2, 2, x + 12, y + 24);
      }
      GameCanvas2.resetView(0, 0, 240, 320, 0, 0);
    }
  }

  static void moveCursor(int step) {
    if (queueSize == 0) {
      return;
    }
    int next;
    // A step past either end wraps to the other end, so one step back from 0 lands on queueSize -
    // 1.
    if ((next = sequenceIndex + step) >= queueSize) {
      next = 0;
    }
    if (next < 0) {
      next = queueSize - 1;
    }
    sequenceIndex = next;
    int entry = queueData[next][1];
    if (queueData[next][0] == 1) {
      camX = units[entry][3];
      camY = units[entry][4];
    } else {
      // Kinds other than 0 and 1 leave the camera and touch state unchanged.
      if (queueData[next][0] != 0) {
        return;
      }
      int tileA = getCell(entry, 0);
      int tileB = getCell(entry, 1);
      int tileC = getCell(entry, 2);
      int tileWidth = Tables.layouts[tileA][3];
      int tileHeight = Tables.layouts[tileA][4];
      camX = tileB + (tileWidth >> 1);
      camY = tileC + (tileHeight >> 1);
      // Layout 9 is centered horizontally on the whole view rather than on its own width.
      if (tileA == 9) {
        camX = rowStride >> 1;
      }
    }
    handleTouch();
  }

  private static void activateEntry(int unused) {
    // Adding queueSize first keeps an index down to -queueSize non-negative; queueSize must be
    // positive here, and drawScene calls this only then.
    sequenceIndex = (sequenceIndex + queueSize) % queueSize;
    if (queueData[sequenceIndex][0] == 0) {
      pendingSprite = queueData[sequenceIndex][1];
      dispatchCommand(150);
      return;
    }
    if (queueData[sequenceIndex][0] == 1) {
      pendingSprite = queueData[sequenceIndex][1];
      dispatchCommand(151);
      activeSlot = 0;
      itemIds[activeSlot] = pendingSprite;
    }
  }

  // Removes a unit by moving the last unit into its place and fixing all references.
  private static void removeUnit(int unit) {
    int linkedSlot = units[unit][7];
    int unitX = units[unit][0];
    int unitY = units[unit][1];
    int removedFlag = 0;
    if (linkedSlot != -1) {
      removeUnitAt(unitX, unitY, linkedSlot);
    }
    // References to the removed unit are cleared before the last unit moves in; doing it
    // afterwards would also wipe references just rewritten to point at the moved unit.
    for (int other = 0; other < unitCount; other++) {
      if (other != unit) {
        int touched = 0;
        int k = 0;
        int slot = 0;
        // Link pairs sit at 53/54 and 55/56; a partner index equal to the removed unit becomes -1
        // and its companion value 0.
        while (k < 2) {
          int link;
          if ((link = units[other][slot + 53]) == unit) {
            touched = 1;
            units[other][slot + 53] = -1;
            units[other][slot + 54] = 0;
          }
          k++;
          slot += 2;
        }
        if (units[other][60] == unit) {
          touched = 1;
          units[other][60] = -1;
        }
        if (touched != 0) {
          Helper.refreshUnit(other);
        }
      }
    }
    int last = unitCount - 1;
    // Swap-removal: the last unit's 71 values overwrite the removed row, so every unit row must
    // hold at least 71 ints, and the removed unit's own data is lost here.
    System.arraycopy(units[last], 0, units[unit], 0, 71);
    int movedSlot = units[unit][7];
    int movedX = units[unit][0];
    int movedY = units[unit][1];
    if (movedSlot != -1) {
      // The moved unit's cell slot still names the old last index, so its owner entry is pointed
      // at the new index.
      cellSlots[movedX][movedY][movedSlot * 12 + 7] = unit;
    }
    // Stops before last, since that row is dropped by the count decrement below; when unit equals
    // last the rewrite changes nothing.
    for (int other = 0; other < last; other++) {
      if (other != unit) {
        int k = 0;
        int slot = 0;
        while (k < 2) {
          int link;
          if ((link = units[other][slot + 53]) == last) {
            units[other][slot + 53] = unit;
          }
          k++;
          slot += 2;
        }
        if (units[other][60] == last) {
          units[other][60] = unit;
        }
      }
    }
    // Keeps the self index in 29 equal to the row position, which isOccupied compares against.
    units[unit][29] = unit;
    unitCount--;
    dispatchCommand(30);
  }

  static void setUnitAction(int[] unit, int action) {
    switch (action) {
      case 7:
        setSlot(unit, 60);
        break;
      case 8:
        // A negative 21 cannot index the delay tables, so a fixed 6000 is used.
        if (unit[21] < 0) {
          setSlot(unit, 6000);
          break;
        }
        setSlot(unit, attackDelays[unit[21]]);
        break;
      case 9:
        if (unit[21] < 0) {
          setSlot(unit, 6000);
          break;
        }
        setSlot(unit, moveDelays[unit[21]]);
        break;
      case 12:
        {
          int tileX = unit[23];
          int tileY = unit[24];
          unit[0] = tileX;
          unit[1] = tileY;
          int tileKind;
          GameUtil.loadRecord(tileKind = cellData[tileX][tileY][0], false);
          unit[3] = currentTileA;
          unit[4] = currentTileB;
          unit[36] = 1;
          setUnitAction(unit, 11);
          return;
        }
      case 13:
        // A unit already on board (0,0) is counted and disposed; any other is sent to (0,0) and
        // set up again.
        if (unit[0] == 0 && unit[1] == 0) {
          counterD++;
          diseaseStats[unit[21]][0]++;
          disposeUnit(unit);
          return;
        }
        unit[0] = 0;
        unit[1] = 0;
        GameUtil.loadRecord(0, false);
        unit[3] = currentTileA;
        unit[4] = currentTileB;
        setupUnit(unit);
        return;
      case 15:
        {
          int tileX = unit[23];
          int tileY = unit[24];
          unit[0] = tileX;
          unit[1] = tileY;
          int tileKind = cellData[tileX][tileY][0];
          canMoveTo(unit, tileX, tileY, 1);
          setUnitAction(unit, 1);
          if (tileKind == 8) {
            unit[63] = 3600;
          }
          return;
        }
      case 19:
        {
          int slot;
          if ((slot = unit[6]) != -1) {
            entries[slot][4] = 2;
          }
          break;
        }
      case 20:
        unit[61] = 1;
        break;
      default:
        break;
    }
    // Actions 12, 13 and 15 return above and never reach here; 12 sets its state through the
    // nested call with 11.
    unit[5] = action;
    unit[9] = 0;
    unit[10] = 0;
    // Only action 0 with a non-zero 17 or 18 gives 0 in 8; actions 1 and 7 give 4 and 8,
    // everything else gives 7.
    switch (action) {
      case 0:
        if (unit[17] == 0 && unit[18] == 0) {
          break;
        }
        unit[8] = 0;
        return;
      case 1:
        unit[8] = 4;
        return;
      case 7:
        unit[8] = 8;
        return;
      default:
        break;
    }
    unit[8] = 7;
  }

  private static void updateSoldiers() {
    for (int entry = 0; entry < entryCount; entry++) {
      if (entries[entry][4] == 0) {
        int objIndex = entries[entry][5];
        int tileX = objectRecords[objIndex][0];
        int tileY = objectRecords[objIndex][1];
        int tileKind = cellData[tileX][tileY][0];
        entries[entry][8] = tileX;
        entries[entry][9] = tileY;
        entries[entry][0] = objectRecords[objIndex][3] - 1;
        entries[entry][1] = mapCells[tileKind][1] + 1;
        entries[entry][2] = objectRecords[objIndex][17];
        // While 2 and 3 are zero, the frame stays below 3 for 480 ticks, then shows 3 for 180
        // ticks and returns to 0.
        if (entries[entry][2] == 0 && entries[entry][3] == 0) {
          entries[entry][7] += frameDelta;
          if (entries[entry][6] == 3) {
            if (entries[entry][7] >= 180) {
              entries[entry][6] = 0;
              entries[entry][7] = 0;
            }
          } else if (entries[entry][7] >= 480) {
            entries[entry][6] = 3;
            entries[entry][7] = 0;
          }
          if (cellData[tileX][tileY][0] == 4 && cellData[tileX][tileY][7] == 1) {
            // Only the first idle enemy in unit order takes the entry; with none found, the entry
            // stays in state 0 and is tried again on the next call.
            int foundUnit = -1;
            for (int u = 0; u < unitCount; u++) {
              if (isIdleEnemy(u)) {
                foundUnit = u;
                break;
              }
            }
            if (foundUnit != -1) {
              // Writes action 1 straight into 5 instead of calling setUnitAction, so 8, 9 and 10
              // keep their old values.
              units[foundUnit][6] = entry;
              units[foundUnit][5] = 1;
              entries[entry][4] = 1;
              entries[entry][7] = 0;
              entries[entry][6] = 0;
            }
          }
        } else if (entries[entry][7] >= 180) {
          entries[entry][6]++;
          if (entries[entry][6] >= 3) {
            entries[entry][6] = 0;
          }
        }
      } else if (entries[entry][4] == 1) {
        entries[entry][6] = 0;
      } else if (entries[entry][4] == 2) {
        entries[entry][7] += frameDelta;
        // State 2 runs three 180-tick frames, then becomes 3 and adds a key; once there are 25
        // keys it awards score instead.
        if (entries[entry][7] >= 180) {
          entries[entry][7] = 0;
          entries[entry][6]++;
          if (entries[entry][6] >= 3) {
            entries[entry][6] = 0;
            entries[entry][4] = 3;
            if (keys < 25) {
              keys++;
            } else {
              awardScore(6);
            }
          }
        }
      }
    }
  }

  static boolean isLinked(int unit) {
    // Needs some of bits 2..6 of 54 set and a partner in 53.
    if ((units[unit][54] & 0x7c) != 0 && getLinkedUnit(unit) != -1) {
      return true;
    }
    return false;
  }

  static int getLinkedUnit(int unit) {
    return units[unit][53];
  }

  // -1 when the two units cannot be paired, otherwise a match score
  static int pairScore(int unitA, int unitB) {
    int unused = 0;
    int crossScore = 0;
    int sameScore = 0;
    // Returns -1 for a missing unit, when either side is already paired in 60, when A is already
    // linked to B, or when any unit already pairs with B.
    if (unitA != -1 && unitB != -1) {
      if (units[unitA][60] != -1) {
        return -1;
      }
      if (units[unitB][60] != -1) {
        return -1;
      }
      if (isLinked(unitA) && getLinkedUnit(unitA) == unitB) {
        return -1;
      }
      for (int other = 0; other < unitCount; other++) {
        if (units[other][60] == unitB) {
          return -1;
        }
      }
      int kindA = units[unitA][45];
      int kindB = units[unitB][45];
      if (kindA == kindB) {
        sameScore++;
      }
      int preferredOfB;
      if ((preferredOfB = preferredKind(unitB)) != -1 && kindA == preferredOfB) {
        crossScore++;
      }
      int preferredOfA;
      if ((preferredOfA = preferredKind(unitA)) != -1 && kindB == preferredOfA) {
        crossScore++;
      }
      if (crossScore != 0) {
        crossScore *= 20;
      }
      if (crossScore <= 0 && sameScore <= 0) {
        return 0;
      }
      // crossScore was already multiplied by 20 above, so each preference match is worth 400: same
      // kind plus one preference match scores 1 + 1*20*20 = 401.
      return sameScore + crossScore * 20;
    }
    return -1;
  }

  private static void linkUnits(int unitA, int unitB) {
    units[unitA][60] = unitB;
    units[unitB][60] = unitA;
    // The mutual pairing in 60 stands even when no queue room is reserved; only the four buffer
    // values are skipped.
    if (reserveQueue(2)) {
      cellBuffer[cellBufferCount++] = units[unitA][31];
      cellBuffer[cellBufferCount++] = units[unitA][32];
      cellBuffer[cellBufferCount++] = units[unitB][31];
      cellBuffer[cellBufferCount++] = units[unitB][32];
    }
  }

  static boolean canHelp(int unit, int target) {
    if (isActive(unit) && target != -1) {
      for (int k = 0; k < 2; k++) {
        int kind = units[unit][43];
        int mapped;
        if (((mapped = Helper.mapKind(units[target][k + 45])) != -1 && mapped == kind ? 1 : 0) != 0) {
          return true;
        }
      }
    }
    return false;
  }

  static void onUnitDefeated(int unit) {
    if (isActive(unit)) {
      // The first ten defeats raise alertCount; later ones award score instead.
      if (alertCount < 10) {
        alertCount++;
      } else {
        awardScore(7);
      }
    }
    clearUnit(unit);
  }

  static void clampSpeed(int unit) {
    // 38 is 39 plus 40, clamped to -200..200, the range healthPercent maps; a unit with 70 below 1
    // gets 100 instead.
    units[unit][38] = units[unit][39] + units[unit][40];
    if (units[unit][38] < -200) {
      units[unit][38] = -200;
    }
    if (units[unit][38] > 200) {
      units[unit][38] = 200;
    }
    if (units[unit][70] < 1) {
      units[unit][38] = 100;
    }
  }

  private static boolean isOccupied(int[] unit) {
    int x = unit[0];
    int y = unit[1];
    int kind = unit[22];
    int self = unit[29];
    for (int other = 0; other < unitCount; other++) {
      // A row is skipped only when it has both the self index and the same 22, so objectRecords
      // rows at that index are still checked unless their 22 matches.
      if ((other != self || units[other][22] != kind) && units[other][5] != 0 && units[other][0] == x && units[other][1] == y
          && units[other][3] == unit[3] && units[other][4] == unit[4]) {
        return true;
      }
    }
    for (int other = 0; other < celebrityCount; other++) {
      if ((other != self || objectRecords[other][22] != kind) && objectRecords[other][5] != 0 && objectRecords[other][0] == x && objectRecords[other][1] == y
          && objectRecords[other][3] == unit[3] && objectRecords[other][4] == unit[4]) {
        return true;
      }
    }
    return false;
  }

  private static int countUnitsAt(int x, int y, int exclude, int kind) {
    int count = 0;
    for (int other = 0; other < unitCount; other++) {
      // Only units with 21 equal to 4 count; kind -1 matches any action, and exclude -1 excludes
      // nobody.
      if (other != exclude && units[other][0] == x && units[other][1] == y && (units[other][5] == kind || kind == -1) && units[other][21] == 4) {
        count++;
      }
    }
    return count;
  }

  private static int countMatchingAt(int x, int y) {
    int count = 0;
    for (int other = 0; other < unitCount; other++) {
      if (units[other][0] == x && units[other][1] == y && hasFlag(units[other][21], 640)) {
        count++;
      }
    }
    return count;
  }

  private static void tryAssignTarget(int unit) {
    int x = units[unit][0];
    int y = units[unit][1];
    int tileKind;
    if (hasFlag(tileKind = cellData[x][y][0], 46)) {
      int matching = countMatchingAt(x, y);
      int occupants = countUnitsAt(x, y, unit, 2);
      if (matching > 0 && occupants == 0) {
        units[unit][13] = 2;
        units[unit][11] = mapCells[tileKind][2];
        units[unit][12] = mapCells[tileKind][3];
        setUnitAction(units[unit], 0);
      }
    }
  }

  private static void updateUnitCooldown(int unit) {
    int slot;
    if ((slot = units[unit][7]) < 0) {
      return;
    }
    int x = units[unit][0];
    int y = units[unit][1];
    int base = slot * 12;
    if (cellSlots[x][y][base + 7] != unit) {
      // An unowned slot with a positive count is claimed; otherwise the unit is set to action 1.
      if (cellSlots[x][y][base + 7] == -1 && cellSlots[x][y][base + 1] > 0) {
        cellSlots[x][y][base + 7] = unit;
      } else {
        setUnitAction(units[unit], 1);
      }
    }
    // A kind 7 record keeps its progress values two slots further on (24 ints).
    if (cellSlots[x][y][base] == 7) {
      base += 24;
    }
    int targetSlot;
    int targetUnit;
    if ((targetSlot = cellSlots[x][y][base + 11]) >= 0 && (targetUnit = cellSlots[x][y][base + targetSlot]) >= 0) {
      int rate;
      if ((rate = healthPercent(unit, x, y)) <= 0) {
        return;
      }
      // Example: frameDelta 16 at rate 50 adds 8.
      int amount = frameDelta * rate / 100;
      int kind = cellSlots[x][y][base];
      if (Tables.frames[kind] != null) {
        cellSlots[x][y][base + 4] += amount;
      }
      if (cellSlots[x][y][base + 5] == 2) {
        objectRecords[targetUnit][32] -= amount;
      }
    }
    int guard;
    // When 6 of the cell is set and all three occupant entries 8..10 are empty, the unit gives up
    // its slot.
    if ((guard = cellData[x][y][6]) != 0) {
      for (int k = 8; k < 11; k++) {
        if (cellSlots[x][y][base + k] != -1) {
          return;
        }
      }
      removeUnitAt(x, y, slot);
    }
  }

  private static int scaledDamage(int baseDamage, int unit, int unused, int x, int y) {
    int rate = healthPercent(unit, x, y);
    return baseDamage * rate / 100;
  }

  // maps the unit's value in [-200, 200] to 0..100, halved when no supporting unit stands on its cell
  private static int healthPercent(int unit, int unusedX, int unusedY) {
    if (unit != -1) {
      int x = units[unit][0];
      int y = units[unit][1];
      Helper.refreshUnit(unit);
      // Maps -200..200 linearly to 0..100: -200 gives 0, 0 gives 50, 100 gives 75.
      int percent = (units[unit][38] - -200) * 100 / 400;
      if (hasFlag(units[unit][21], 640) && countUnitsAt(x, y, -1, -1) <= 0) {
        percent >>= 1;
      }
      return percent;
    }
    return 0;
  }

  static boolean hasBuildingAt(int x, int y, int kind) {
    for (int other = 0; other < unitCount; other++) {
      if (units[other][21] == 2 && units[other][0] == x && units[other][1] == y && units[other][6] == kind) {
        return true;
      }
    }
    return false;
  }

  static void tryPlaceUnit(int x, int y, int slot, int unit, int flag) {
    if (Helper.tryPlace(x, y, slot, units[unit], flag, unit, 1)) {
      cellData[x][y][6] = 0;
    }
  }

  static int removeUnitAt(int x, int y, int slot) {
    if (slot == -1) {
      return -1;
    }
    int unit;
    if ((unit = cellSlots[x][y][7 + slot * 12]) == -1) {
      return -1;
    }
    // Both sides of the link are cleared, the cell's owner entry and the unit's 7, before the unit
    // returns to action 1.
    computeNextStep(units[unit], 1);
    cellSlots[x][y][7 + slot * 12] = -1;
    units[unit][7] = -1;
    setUnitAction(units[unit], 1);
    if (units[unit][21] == 1 && cellData[x][y][6] == 3) {
      cellData[x][y][6] = 0;
    }
    return unit;
  }

  private static void setUnitTarget(int unit, int x, int y) {
    computeNextStep(units[unit], 1);
    int slot;
    if ((slot = units[unit][7]) >= 0) {
      removeUnitAt(units[unit][0], units[unit][1], slot);
    }
    // Stores the destination in 23/24, which setUnitAction's action 15 reads.
    units[unit][13] = 15;
    int tileKind;
    GameUtil.loadRecord(tileKind = cellData[units[unit][0]][units[unit][1]][0], true);
    units[unit][11] = currentTileA;
    units[unit][12] = currentTileB;
    units[unit][23] = x;
    units[unit][24] = y;
    setUnitAction(units[unit], 0);
  }

  static boolean canMoveTo(int[] unit, int x, int y, int unusedMode) {
    int tileKind;
    GameUtil.loadRecord(tileKind = cellData[x][y][0], false);
    int tileA = currentTileA;
    int tileB = currentTileB;
    // A non-zero tile kind takes the loaded position as is; kind 0 must search for a free spot.
    if (tileKind != 0) {
      unit[3] = tileA;
      unit[4] = tileB;
      return true;
    }
    return findFreeSpot(unit, x, y, tileA, tileB, 1);
  }

  static boolean isPathClear(int unit, int x, int y, int toX, int toY) {
    return findFreeSpot(units[unit], x, y, toX, toY, 1);
  }

  // Writes the tiles of one slot's layout into the draw buffer, each value tagged with a variant in bits 8+.
  private static void fillCellBuffer(int slot, int offset, int row) {
    int base = slot * 12;
    int tileIndex = cellSlots[boardX][boardY][base];
    int unused = 0;
    int tileWidth = Tables.layouts[tileIndex][3];
    int tileHeight = Tables.layouts[tileIndex][4];
    int pos = 2 + rowStride * row;
    boolean hasFlagB = hasFlag(tileIndex, flagsB);
    boolean hasCash = hasFlag(tileIndex, cashSeed);
    boolean hasFlagA = hasFlag(tileIndex, flagsA);
    // Layout records hold width at 3, height at 4 and tile values row by row from 5; a negative
    // value leaves its buffer cell untouched but still advances the cursor.
    int cursor = 5;
    for (int rowIndex = 0; rowIndex < tileHeight; rowIndex++) {
      int drawPos = pos + offset;
      for (int col = 0; col < tileWidth; col++) {
        if (Tables.layouts[tileIndex][cursor] >= 0) {
          int cellValue = Tables.layouts[tileIndex][cursor];
          int variant = 1;
          if (hasFlagB) {
            variant = 0;
          }
          if (hasCash && hasFlagA) {
            variant = 2;
          }
          if (Tables.frames[tileIndex] != null) {
            if (cellSlots[boardX][boardY][base + 5] == 2) {
              if (hasCash) {
                if (col == 3 && rowIndex == 1) {
                  int frameIndex = cellSlots[boardX][boardY][base + 3];
                  // Frame tables of two entries or fewer always use frame 0.
                  if (Tables.frames[tileIndex].length <= 2) {
                    frameIndex = 0;
                  }
                  int frameValue;
                  if ((frameValue = Tables.frames[tileIndex][frameIndex + 1]) >= 0) {
                    cellValue = frameValue;
                    variant = 3;
                    // Each threshold passed adds 9, so indexes 26 and above shift by 27.
                    if (tileIndex >= 13) {
                      cellValue += 9;
                    }
                    if (tileIndex >= 19) {
                      cellValue += 9;
                    }
                    if (tileIndex >= 26) {
                      cellValue += 9;
                    }
                  }
                }
                if (col == 4 && rowIndex == 1) {
                  int frameIndex = cellSlots[boardX][boardY][base + 3];
                  cellValue = Tables.variants[frameIndex % Tables.variants.length];
                }
              }
            } else {
              if (hasFlagB && col == 1) {
                int frameIndex = rowIndex - 1;
                int frameKind = cellSlots[boardX][boardY][base + 3];
                // Row 0 is never replaced; row r reads entry r-1 while that is in range.
                if (frameIndex >= 0 && frameIndex < Tables.columns[frameKind].length) {
                  cellValue = Tables.columns[frameKind][frameIndex];
                }
              }
              if (hasCash && col == 1) {
                int frameIndex = rowIndex - 1;
                int frameKind = cellSlots[boardX][boardY][base + 3];
                if (frameIndex >= 0 && frameIndex < Tables.rows[frameKind].length) {
                  cellValue = Tables.rows[frameKind][frameIndex];
                }
              }
            }
          }
          // Precedence makes this cellValue + ((variant + 1) << 8): value 5 with variant 3 becomes
          // 5 + 1024 = 1029.
          drawBuffer[drawPos] = cellValue + (variant + 1 << 8);
        }
        cursor++;
        drawPos++;
      }
      pos += rowStride;
    }
  }

  static void fillHeaderBuffer() {
    if (boardX == 0 && boardY == 0) {
      // Reads entries 8..10 of slot records 3 and 4 (offsets 36 and 48) into six cells starting at
      // column 7 of row 3.
      int slotBase = 36;
      int pos = 7 + rowStride * 3;
      int pass = 0;
      while (pass < 2) {
        for (int k = 8; k < 11; k++) {
          int value = 33;
          int objIndex = cellSlots[boardX][boardY][slotBase + k];
          // the first pass is drawn in reverse order
          if (pass == 0) {
            objIndex = cellSlots[boardX][boardY][slotBase + 8 + 11 - 1 - k];
          }
          if (objIndex != -1) {
            // 1280 is 5 << 8, the same tag scheme fillCellBuffer writes; empty entries draw 33.
            value = 0 + objectRecords[objIndex][35] + 1280;
          }
          drawBuffer[pos++] = value;
        }
        pass++;
        slotBase += 12;
      }
    }
  }

  static boolean canPlaceAt(int x, int y, int slot, boolean unusedFlag, boolean allowOverlap) {
    return addUnit(x, 1, y, slot, allowOverlap);
  }
}
