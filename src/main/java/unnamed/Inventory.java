/*
 * Keeps the hero's 60-slot item bag as two parallel arrays, byte ids and short amounts, with id 99
 * marking an empty slot, and also applies incoming damage and checks map exits for the hero it
 * extends. Items enter through addItem, which claims the first free slot. refillLife and
 * refillMagic drain holy water or magic stone slots, free the emptied ones through removeSlot and
 * then call sortSlots so free slots move behind lower ids. saveSlots and loadSlots round-trip both
 * arrays through record 1 of the "goods" record store in one fixed byte order. onUpdate is a
 * per-map table that calls changeMap when the hero stands in an exit zone facing the matching way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Inventory extends Hero {
    /**
     * Slot item ids, matched to amounts by index. The array starts all zero, which is not the
     * empty mark, so clearSlots is what first sets every slot to 99.
     */
    byte[] ids = new byte[60];
    /**
     * Remaining quantity per slot; for refill items this is the points still to hand out, and
     * partial use lowers it in place.
     */
    short[] amounts = new short[60];
    /**
     * Held only while saveSlots or loadSlots runs; both reset it to null afterwards.
     */
    private RecordStore store;

    /**
     * Once state is 7, which is set below when life runs out, further damage is ignored. Damage is
     * reduced by stats[10] but kept at 1 or more before buffs: amount 25 with stats[10] at 10
     * gives 15, while amount 5 gives 1. A buffAmount of 10 subtracts 10, and 70 or 80 scale to 70%
     * or 80% with integer division (15 becomes 10 or 12). Only then is the result clamped at 0;
     * any other buffAmount leaves it unchanged.
     */
    public final void damage(int amount) {
        if (this.state == 7) return;

        int threshold = this.stats[10];
        int effective = (amount > threshold) ? (amount - threshold) : 1;

        if (this.buffActive) {
            switch (this.buffAmount) {
                case 10:
                    effective -= 10;
                    break;
                case 70:
                    effective = effective * 7 / 10;
                    break;
                case 80:
                    effective = effective * 8 / 10;
                    break;
            }
            if (effective < 0) effective = 0;
        }

        // In canvas state 23 the hit is zeroed, but it is still shown as a floating 0 and still
        // passes through the death check below.
        if (GameCanvas.instance.state == 23) effective = 0;
        GameCanvas.instance.showFloatValue(effective);

        this.stats[2] -= effective;
        // Life at zero or below switches to state 7, which the guard at the top of this method
        // uses to stop any further damage.
        if (this.stats[2] <= 0) {
            this.state = 7;
            GameCanvas.instance.showText("哎！怎么没血啦！要注意左上角的血量啊！", true);
        }
    }

    /**
     * Marks all 60 slots empty (id 99, amount 0) without touching itemCounts.
     */
    public final void clearSlots() {
        for (int i = 0; i < 60; i++) {
            this.ids[i] = 99;
            this.amounts[i] = 0;
        }
    }

    /**
     * Exchange sort in ascending id order; each id moves together with its amount so the pairs
     * stay matched. Because empty slots hold 99, they end up after every slot whose id is below
     * 99, and firstFreeSlot then finds the first of them.
     */
    public final void sortSlots() {
        for (int i = 0; i < this.ids.length - 1; i++) {
            for (int j = i + 1; j < this.ids.length; j++) {
                if (this.ids[i] > this.ids[j]) {
                    byte id = this.ids[i];
                    short amt = this.amounts[i];
                    this.ids[i] = this.ids[j];
                    this.amounts[i] = this.amounts[j];
                    this.ids[j] = id;
                    this.amounts[j] = amt;
                }
            }
        }
    }

    // 99 marks an empty slot; returns the length when no slot is free
    private int firstFreeSlot() {
        int index = this.ids.length;
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == 99) {
                index = i;
                break;
            }
        }
        return index;
    }

    // false when the item needs a slot and none is free: nothing is added
    public final boolean addItem(int index) {
        // Only items whose stats[12] is positive take a slot, starting with that value as the
        // amount; other items only raise itemCounts. The item index itself becomes the slot id.
        if (Item.items[index].stats[12] > 0) {
            int free = firstFreeSlot();
            if (free == this.ids.length) return false;
            this.ids[free] = (byte) index;
            this.amounts[free] = Item.items[index].stats[12];
        }
        // itemCounts is kept per item index and rises for both kinds of item, so it counts items
        // held rather than slots used.
        itemCounts[index]++;
        return true;
    }

    /**
     * Frees one slot; out-of-range indexes are ignored. itemCounts is left to the caller, which
     * the refill methods lower before calling this.
     */
    public final void removeSlot(int index) {
        if (index < 0 || index >= this.ids.length) return;
        this.ids[index] = 99;
        this.amounts[index] = 0;
    }

    // Checks the exit zones of the current map against the hero's cell and facing
    public final void onUpdate() {
        // Exit zones are tested against these cell coordinates. Zones at my 0 require direction 0,
        // at my 38 direction 1, at mx 0 direction 2, and the zones at mx 21, 32 and 38 direction
        // 3, so standing in a zone only leaves the map while facing out through it.
        int mx = getCellX();
        int my = getCellY();

        // Each case returns after the first matching zone, so where zones overlap the earlier one
        // wins; map ids without a case have no exits here. The first argument of changeMap is
        // always one of the map ids handled in this switch.
        switch (GameCanvas.map.mapId) {
            case 1:
                // Runs before the exits: while the named task flag is set and the hero is in a
                // cell with both coordinates below 8, it swaps that flag for the next one, shows a
                // line and skips the exit checks this call. Clearing the first flag keeps it from
                // firing again.
                if (mx < 8 && my < 8 && TaskList.flags[TaskList.indexOfName("修道院")] != 0) {
                    TaskList.flags[TaskList.indexOfName("修道院")] = 0;
                    TaskList.flags[TaskList.indexOfName("见修女")] = 1;
                    GameCanvas.instance.showText("玩家：这里有两个天使雕像，前面可能会有个修道院。", true);
                    return;
                }
                if (mx > 3 && mx < 7 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(2, 1, 17, 5, 25, 0);
                    return;
                }
                if (my > 5 && my < 9 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(3, 17, 0, 21, 7, 2);
                    return;
                }
                if (mx > 9 && mx < 13 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(5, 7, 0, 11, 2, 1);
                    return;
                }
                if (mx > 5 && mx < 8 && my > 23 && my < 26 && this.direction == 0) {
                    GameCanvas.instance.changeMap(81, 2, 6, 6, 14, 0);
                    return;
                }
                if (mx > 14 && mx < 17 && my == 13 && this.direction == 0) {
                    GameCanvas.instance.changeMap(82, 3, 6, 7, 14, 0);
                    return;
                }
                if (mx > 4 && mx < 8 && my == 14 && this.direction == 0) {
                    GameCanvas.instance.changeMap(83, 2, 6, 6, 14, 0);
                    return;
                }
                if (mx > 25 && mx < 29 && my == 31 && this.direction == 0) {
                    GameCanvas.instance.changeMap(84, 2, 6, 6, 14, 0);
                    return;
                }
                if (mx > 28 && mx < 31 && my == 17 && this.direction == 0) {
                    GameCanvas.instance.changeMap(85, 3, 6, 7, 14, 0);
                    return;
                }
                return;
            case 2:
                if (mx > 3 && mx < 7 && my == 25 && this.direction == 1) {
                    GameCanvas.instance.changeMap(1, 1, 0, 5, 2, 1);
                    return;
                }
                if (mx > 17 && mx < 20 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(4, 11, 30, 15, 38, 0);
                    return;
                }
                if (mx > 8 && mx < 12 && my == 8 && this.direction == 0) {
                    GameCanvas.instance.changeMap(87, 3, 6, 7, 14, 0);
                    return;
                }
                return;
            case 3:
                if (my > 5 && my < 9 && mx == 21 && this.direction == 3) {
                    GameCanvas.instance.changeMap(1, 0, 0, 0, 7, 3);
                    return;
                }
                // This exit also needs this.stats[18] below 41; otherwise the hero stays on this
                // map.
                if (mx > 4 && mx < 7 && my == 11 && this.direction == 0 && this.stats[18] < 41) {
                    GameCanvas.instance.changeMap(86, 4, 6, 8, 14, 0);
                    return;
                }
                return;
            case 4:
                if (mx > 13 && mx < 17 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(2, 14, 0, 18, 2, 1);
                    return;
                }
                return;
            case 5:
                if (mx > 9 && mx < 13 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(1, 7, 30, 11, 38, 0);
                    return;
                }
                if (mx > 12 && mx < 16 && my == 38 && this.direction == 1) {
                    // Gated exits compare the player's stats[18] with a minimum, 10 here. Below it
                    // a banner appears and direction is set to the opposite value, so the zone
                    // test, which needs the outward direction, fails on the next call instead of
                    // repeating the banner.
                    if (GameCanvas.player.stats[18] < 10) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 0;
                        return;
                    }
                    GameCanvas.instance.changeMap(6, 10, 0, 14, 2, 1);
                    return;
                }
                if (my > 18 && my < 21 && mx == 32 && this.direction == 3) {
                    // Same gate with a minimum of 53; direction 3 is turned back to 2.
                    if (GameCanvas.player.stats[18] < 53) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 2;
                        return;
                    }
                    GameCanvas.instance.changeMap(19, 0, 12, 0, 20, 3);
                    return;
                }
                return;
            case 6:
                if (mx > 12 && mx < 16 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(5, 10, 30, 14, 38, 0);
                    return;
                }
                if (mx > 12 && mx < 16 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(7, 10, 0, 14, 2, 1);
                    return;
                }
                return;
            case 7:
                if (mx > 12 && mx < 16 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(6, 10, 30, 14, 38, 0);
                    return;
                }
                if (my > 20 && my < 25 && mx == 32 && this.direction == 3) {
                    if (GameCanvas.player.stats[18] < 27) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 2;
                        return;
                    }
                    GameCanvas.instance.changeMap(8, 0, 14, 0, 22, 3);
                    return;
                }
                if (mx > 22 && mx < 26 && my == 38 && this.direction == 1) {
                    if (GameCanvas.player.stats[18] < 46) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 0;
                        return;
                    }
                    GameCanvas.instance.changeMap(9, 20, 0, 24, 2, 1);
                    return;
                }
                if (my > 14 && my < 18 && mx == 0 && this.direction == 2) {
                    if (GameCanvas.player.stats[18] < 28) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 3;
                        return;
                    }
                    GameCanvas.instance.changeMap(11, 28, 8, 32, 16, 2);
                    return;
                }
                return;
            case 8:
                if (my > 20 && my < 25 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(7, 28, 15, 32, 23, 2);
                    return;
                }
                return;
            case 9:
                if (mx > 22 && mx < 26 && my == 0 && this.direction == 0) {
                    GameCanvas.instance.changeMap(7, 20, 30, 24, 38, 0);
                    return;
                }
                return;
            case 10:
                if (mx > 29 && mx < 32 && my == 0 && this.direction == 0) {
                    if (GameCanvas.player.stats[18] < 38) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 1;
                        return;
                    }
                    GameCanvas.instance.changeMap(12, 26, 30, 30, 38, 0);
                    return;
                }
                if (my > 27 && my < 32 && mx == 32 && this.direction == 3) {
                    GameCanvas.instance.changeMap(11, 0, 22, 0, 30, 3);
                    return;
                }
                return;
            case 11:
                if (my > 14 && my < 18 && mx == 32 && this.direction == 3) {
                    GameCanvas.instance.changeMap(7, 0, 8, 0, 16, 3);
                    return;
                }
                if (my > 27 && my < 32 && mx == 0 && this.direction == 2) {
                    if (GameCanvas.player.stats[18] < 32) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 3;
                        return;
                    }
                    GameCanvas.instance.changeMap(10, 28, 22, 32, 30, 2);
                    return;
                }
                return;
            case 12:
                if (mx > 28 && mx < 32 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(10, 26, 0, 30, 2, 1);
                    return;
                }
                if (mx == 15 && my == 7 && this.direction == 0) {
                    GameCanvas.instance.changeMap(14, 12, 30, 16, 38, 0);
                    return;
                }
                if (mx > 21 && mx < 25 && my == 0 && this.direction == 0) {
                    if (GameCanvas.player.stats[18] < 42) {
                        GameCanvas.instance.showBanner("前面好像很危险", 1);
                        this.direction = 1;
                        return;
                    }
                    GameCanvas.instance.changeMap(13, 19, 30, 23, 38, 0);
                    return;
                }
                return;
            case 13:
                if (mx > 10 && mx < 13 && my == 11 && this.direction == 0) {
                    GameCanvas.instance.changeMap(15, 14, 24, 18, 32, 0);
                    return;
                }
                if (mx > 21 && mx < 25 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(12, 19, 0, 23, 2, 1);
                    return;
                }
                return;
            case 14:
                if (mx > 14 && mx < 18 && my == 38 && this.direction == 1) {
                    GameCanvas.instance.changeMap(12, 11, 0, 15, 7, 1);
                    return;
                }
                return;
            case 15:
                if (mx > 16 && mx < 20 && my == 32 && this.direction == 1) {
                    GameCanvas.instance.changeMap(13, 7, 3, 11, 11, 1);
                    return;
                }
                if (my < 3 && mx == 38 && this.direction == 3) {
                    GameCanvas.instance.changeMap(16, 0, 0, 0, 1, 3);
                    return;
                }
                return;
            case 16:
                if (my < 3 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(15, 34, 0, 38, 1, 2);
                    return;
                }
                if (my == 28 && mx == 38 && this.direction == 3) {
                    GameCanvas.instance.changeMap(17, 0, 20, 0, 28, 3);
                    return;
                }
                return;
            case 17:
                if (my > 26 && my < 30 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(16, 34, 20, 38, 28, 2);
                    return;
                }
                // This exit opens only while this.stats[18] is 44 or 45; case 86 uses the same
                // window for the way back.
                if (mx > 18 && mx < 22 && my == 0 && this.direction == 0 && this.stats[18] > 43 && this.stats[18] < 46) {
                    GameCanvas.instance.changeMap(86, 0, 4, 0, 12, 3);
                    return;
                }
                return;
            case 18:
                if (mx > 16 && mx < 20 && my == 28 && this.direction == 1) {
                    GameCanvas.instance.changeMap(87, 3, 0, 7, 5, 1);
                    return;
                }
                // Uses my <= 13 rather than one row, so any row up to 13 in columns 16 to 18
                // triggers while facing direction 0.
                if (mx > 15 && mx < 19 && my <= 13 && this.direction == 0) {
                    GameCanvas.instance.changeMap(88, 3, 6, 7, 14, 0);
                    return;
                }
                return;
            case 19:
                if (my > 17 && my < 21 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(5, 28, 12, 32, 20, 2);
                    return;
                }
                if (my > 5 && my < 9 && mx == 32 && this.direction == 3) {
                    GameCanvas.instance.changeMap(20, 0, 0, 0, 7, 3);
                    return;
                }
                return;
            case 20:
                if (my > 5 && my < 9 && mx == 0 && this.direction == 2) {
                    GameCanvas.instance.changeMap(19, 28, 0, 32, 7, 2);
                    return;
                }
                return;
            case 81:
                if (mx > 4 && mx < 8 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(1, 3, 17, 7, 25, 1);
                    return;
                }
                return;
            case 82:
                if (mx > 5 && mx < 9 && my == 14 && this.direction == 1) {
                    // With stats[18] at 4 and saveFlag at 0, leaving this map is replaced by
                    // turning to direction 0 and calling checkStartEvent; the turn makes the zone
                    // test fail on the next call.
                    if (GameCanvas.player.stats[18] == 4 && GameCanvas.instance.saveFlag == 0) {
                        this.direction = 0;
                        GameCanvas.instance.checkStartEvent();
                        return;
                    }
                    GameCanvas.instance.changeMap(1, 12, 5, 16, 13, 1);
                    return;
                }
                return;
            case 83:
                if (mx > 4 && mx < 8 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(1, 2, 6, 6, 14, 1);
                    return;
                }
                return;
            case 84:
                if (mx > 4 && mx < 8 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(1, 23, 23, 27, 31, 1);
                    return;
                }
                return;
            case 85:
                if (mx > 5 && mx < 10 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(1, 25, 9, 29, 17, 1);
                    return;
                }
                return;
            case 86:
                if (mx > 6 && mx < 10 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(3, 2, 3, 6, 11, 1);
                    return;
                }
                if (my > 10 && my < 14 && mx == 0 && this.direction == 2 && this.stats[18] > 43 && this.stats[18] < 46) {
                    GameCanvas.instance.changeMap(17, 16, 0, 20, 2, 1);
                    return;
                }
                return;
            case 87:
                if (mx > 5 && mx < 9 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(2, 6, 0, 10, 8, 1);
                    return;
                }
                // A single-column door: mx exactly 7, any row up to 5, and only once
                // this.stats[18] exceeds 23.
                if (mx == 7 && my <= 5 && this.direction == 0 && this.stats[18] > 23) {
                    GameCanvas.instance.changeMap(18, 14, 20, 18, 28, 0);
                    return;
                }
                return;
            case 88:
                if (mx > 5 && mx < 9 && my == 14 && this.direction == 1) {
                    GameCanvas.instance.changeMap(18, 13, 4, 17, 12, 1);
                    return;
                }
                return;
        }
    }

    // Writes the slot ids followed by the slot amounts into the "goods" record store
    public final void saveSlots() {
        try {
            // Opened with create enabled, so the first save also creates the store.
            this.store = RecordStore.openRecordStore("goods", true);
            ByteArrayOutputStream bos;
            DataOutputStream dos = new DataOutputStream(bos = new ByteArrayOutputStream());
            // Layout is 60 id bytes followed by 60 shorts written high byte first, 180 bytes in
            // all; loadSlots reads back in exactly this order.
            dos.write(this.ids);
            for (int i = 0; i < this.amounts.length; i++) {
                dos.writeShort(this.amounts[i]);
            }
            byte[] data = bos.toByteArray();
            // Record ids in a record store start at 1, so an empty store gets its first record
            // added and every later save overwrites record 1.
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the store is still closed; the inner catch also absorbs the case where
            // opening failed and store is still null.
            try { this.store.closeRecordStore(); } catch (Exception closing) { }
        }
        this.store = null;
    }

    // Reads the slots back from the "goods" record store
    public final void loadSlots() {
        try {
            // Opened without create, so before the first save this throws, the catch logs it, and
            // the slots keep whatever they held.
            this.store = RecordStore.openRecordStore("goods", false);
            byte[] data = this.store.getRecord(1);
            DataInputStream dis;
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // Must mirror saveSlots: the ids fill first, then the amounts are read as shorts in
            // slot order.
            dis.read(this.ids);

            for (int i = 0; i < this.amounts.length; i++) {
                this.amounts[i] = dis.readShort();
            }

            dis.close();
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.store = null;
    }

    // Refills stats[2] up to stats[3] from holy water slots
    public final void refillLife() {
        // Drains holy water slots in slot order until life reaches stats[3]. A slot whose amount
        // fits inside the gap is used up: its points are added, itemCounts drops by one and the
        // slot is freed. Otherwise only the gap is taken and the rest stays in the slot. Example:
        // life 30 of 100 with slots of 50 and 40; the first slot empties (life 80, need 20), the
        // second drops to 20 (life 100) and the loop stops.
        if (this.stats[2] < this.stats[3]) {
            int need = this.stats[3] - this.stats[2];
            boolean used = false;

            for (int i = 0; i < this.ids.length; i++) {
                if (this.ids[i] == Item.indexOf("圣水")) {
                    if (need >= this.amounts[i]) {
                        this.stats[2] += this.amounts[i];
                        need -= this.amounts[i];

                        int idx = Item.indexOf("圣水");
                        this.itemCounts[idx]--;
                        removeSlot(i);
                        used = true;
                    } else {
                        this.amounts[i] -= need;
                        this.stats[2] += need;
                        need = 0;
                    }
                    // Set for every holy water slot touched, whether it was emptied or only partly
                    // used.
                    GameCanvas.instance.holyWaterTimer = 5;
                }
                // Checked after each slot so no further slot is touched once the gap is closed.
                if (need <= 0) break;
            }

            // Sorting is only needed when a slot was freed; it moves the new empty slot behind
            // lower ids.
            if (used) sortSlots();
        }
    }

    // Refills stats[4] up to stats[5] from magic stone slots
    public final void refillMagic() {
        // Same scheme as refillLife, draining magic stone slots to raise stats[4] toward stats[5]
        // and setting magicStoneTimer instead.
        if (this.stats[4] < this.stats[5]) {
            int need = this.stats[5] - this.stats[4];
            boolean used = false;

            for (int i = 0; i < this.ids.length; i++) {
                if (this.ids[i] == Item.indexOf("魔法石")) {
                    // Partial use only lowers the slot amount; itemCounts changes only when a
                    // whole slot is spent.
                    if (need >= this.amounts[i]) {
                        this.stats[4] += this.amounts[i];
                        need -= this.amounts[i];

                        int idx = Item.indexOf("魔法石");
                        this.itemCounts[idx]--;
                        removeSlot(i);
                        used = true;
                    } else {
                        this.amounts[i] -= need;
                        this.stats[4] += need;
                        need = 0;
                    }
                    GameCanvas.instance.magicStoneTimer = 5;
                }
                if (need <= 0) break;
            }

            if (used) sortSlots();
        }
    }

    /**
     * Recomputes both flags from scratch: each is cleared first and set again if any slot holds
     * that item, so a flag stays true only while such a slot exists.
     */
    public final void checkCarriedRefills() {
        GameCanvas.instance.holyWaterActive = false;
        GameCanvas.instance.magicStoneActive = false;

        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == Item.indexOf("圣水")) {
                GameCanvas.instance.holyWaterActive = true;
            } else if (this.ids[i] == Item.indexOf("魔法石")) {
                GameCanvas.instance.magicStoneActive = true;
            }
        }
    }
}
