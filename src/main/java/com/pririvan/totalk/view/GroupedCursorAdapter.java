/*
 * Adapts a Cursor to a flat list in which some runs of cursor rows form groups that can be
 * expanded or collapsed. Subclasses call addEntry from onCursorChanged to record each group's
 * first cursor row, child count and expanded flag as one packed long. getCount and resolvePosition
 * walk these entries in order to map a list position to a row type and a cursor row.
 * resolvePosition remembers the furthest group it reached and the list position of every group
 * before it, so later lookups resume rather than rescan. toggleGroup, changeCursor and cursor
 * change notifications clear these caches.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class GroupedCursorAdapter extends BaseAdapter {
    /**
     * Result of resolvePosition: the row type, the cursor row to bind and, for a group, its
     * expanded flag, child count and entry index. The adapter reuses a single instance for its
     * lookups, so each call overwrites it.
     */
    protected static class PositionInfo {

        /**
         * 视图的类型
         * <p>
         * 0:普通项
         * <p>
         * 1:区
         * <p>
         * 2:区中的子项
         */
        int type;

        /**
         * 若是区，是否打开
         */
        boolean expanded;

        /**
         * 区中子项的数量
         */
        int childCount;

        /**
         * 游标索引
         */
        int cursorPosition;

        /**
         * 缓存的位置，重置状态时设为-1
         */
        private int cachedPosition;

        /**
         * 区在序列中的索引
         */
        private int groupIndex;

        {
            this.cachedPosition = -1;
        }
    }

    /**
     * Starting array length, 16; when the array fills, CAPACITY_GROWTH (128) is added to the
     * current length before roundCapacity.
     */
    private static final int INITIAL_CAPACITY = 2 << 3;

    private static final int CAPACITY_GROWTH = 8 << 4;

    /**
     * 低32位的掩码
     */
    private static final long LOW_32_MASK = 0xFFFFFFFFL;

    /**
     * 高32位区中子项的数量的掩码
     */
    private static final long GROUP_SIZE_MASK = 0x7FFFFFFF00000000L;

    /**
     * 最高位：展开状态的标志
     */
    private static final long EXPANDED_FLAG = 0x8000000000000000L;

    /**
     * 普通项类型
     */
    public static final int TYPE_ITEM = 0;

    /**
     * 区类型
     */
    public static final int TYPE_GROUP = 1;

    /**
     * 区中子项类型
     */
    public static final int TYPE_CHILD = 2;

    private Context context;

    private Cursor cursor;

    /**
     * Maps the list position of each group reached so far to its index in entries. Keys are
     * appended in rising order as resolvePosition scans forward, which lets a binary search find
     * the nearest group before a position.
     */
    private SparseIntArray entryIndexByPosition = new SparseIntArray();

    /**
     * 序列的数据：游标索引、是否展开、区中子项的数量
     */
    private long[] entries;

    /**
     * 序列中实体的数量
     */
    private int entryCount;

    /**
     * Total number of list rows, -1 until getCount computes it again after a reset.
     */
    private int cachedCount;

    /**
     * 最后缓存的区在列表中的位置
     * <p>
     * 删除、添加实体时，应重置
     */
    private int cachedCursorPosition;

    /**
     * 缓存序列的索引
     */
    private int cachedEntryIndex;

    /**
     * 缓存游标的位置
     */
    private int cachedCursorIndex;

    /**
     * 缓存的位置信息
     */
    private PositionInfo positionInfo = new PositionInfo();

    /**
     * "_id"字段的索引
     */
    private int idColumnIndex;

    public GroupedCursorAdapter(Context context) {
        this.context = context;

        resetState();
    }

    /**
     * 重置实体序列
     */
    private void resetEntries() {
        entryCount = 0;
        entries = new long[INITIAL_CAPACITY];

        if (cursor == null) {
            return;
        }

        // The subclass refills the entries for the current cursor, through addEntry, right after
        // the array is cleared.
        onCursorChanged(cursor);
    }

    /**
     * Converts an entry count to bytes (8 per long), rounds that with nextCapacity and converts
     * back. Example: a full 16-entry array asks for 144 entries, 1152 bytes, which rounds to 2036
     * bytes and back to 254 entries.
     */
    private int roundCapacity(int capacity) {
        return nextCapacity(capacity * 8) / 8;
    }

    private void resetState() {
        cachedCount = -1;
        cachedCursorPosition = -1;
        cachedCursorIndex = -1;
        cachedEntryIndex = -1;
        positionInfo.cachedPosition = -1;
        // The map has to be cleared because group list positions shift whenever a group is toggled
        // or the entries are rebuilt.
        entryIndexByPosition.clear();
    }

    /**
     * Meaningful only for a group position, since resolvePosition sets childCount only for
     * TYPE_GROUP.
     */
    public int getGroupSize(int position) {
        resolvePosition(positionInfo, position);

        return positionInfo.childCount;
    }

    /**
     * Packs the group's cursor row into the low 32 bits, the child count into bits 32 to 62 and
     * the expanded flag into bit 63. getCount and resolvePosition take entries in the order added
     * and skip childCount cursor rows after each, so groups must be added in rising cursor order
     * without overlapping.
     */
    protected void addEntry(int position, int childCount, boolean expanded) {
        if (entryCount >= entries.length) {
            long[] newEntries = new long[roundCapacity(entries.length + CAPACITY_GROWTH)];
            System.arraycopy(entries, 0, newEntries, 0, entryCount);
            entries = newEntries;
        }
        long entry = position | ((long) childCount << 32);
        if (expanded) {
            entry |= EXPANDED_FLAG;
        }

        entries[entryCount++] = entry;
    }

    protected abstract void onCursorChanged(Cursor cursor);

    /**
     * Forwards cursor content notifications, including ones this process causes, since
     * deliverSelfNotifications returns true, to onContentChanged, which does nothing by default.
     */
    protected ContentObserver contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

    };

    protected void onContentChanged() {
    }

    /**
     * A data set change rebuilds all caches and entries before the list is told to refresh; an
     * invalidation only notifies the list.
     */
    protected DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetState();
            resetEntries();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * Giving the same cursor again does nothing. Otherwise both observers are removed from the old
     * cursor and it is closed. The new cursor needs an _id column, or getColumnIndexOrThrow throws
     * after the entries have already been rebuilt.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return;
        }

        if (this.cursor != null) {
            this.cursor.unregisterContentObserver(contentObserver);
            this.cursor.unregisterDataSetObserver(dataSetObserver);
            this.cursor.close();
        }

        this.cursor = cursor;
        resetState();
        resetEntries();
        if (cursor != null) {
            cursor.registerContentObserver(contentObserver);
            cursor.registerDataSetObserver(dataSetObserver);
            idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean isGroup(int position) {
        resolvePosition(positionInfo, position);
        return positionInfo.type == TYPE_GROUP;
    }

    /**
     * 根据区间，获取一个PositionInfo
     *
     * @param metadata 用于保存结果的位置信息
     * @param position 数据在区间被线性化为一维数组时的位置
     */
    public void resolvePosition(PositionInfo metadata, int position) {
        if (metadata.cachedPosition == position) {
            return;
        }

        int cursorIndex;
        int entryCursor;
        long entry;

        int seqPosition = 0;
        int entryIndex;
        // After an earlier scan, a position beyond the furthest group reached resumes from that
        // group. Otherwise the search starts from the nearest recorded group before the position,
        // or from the very start.
        if (cachedCursorPosition != -1) {
            if (position > cachedCursorPosition) {
                seqPosition = cachedCursorPosition;
                entryIndex = cachedEntryIndex;
                entryCursor = cachedCursorIndex;
            } else {
                // indexOfKey returns the key's slot, or the complement of its insertion point when
                // the key is absent; ~index - 1 is then the last group whose list position is
                // below the requested one, or -1 if there is none.
                int index = entryIndexByPosition.indexOfKey(position);
                if (index < 0) {
                    index = ~index - 1;
                    if (index >= entryIndexByPosition.size()) {
                        index--;
                    }
                }

                if (index >= 0) {
                    seqPosition = entryIndexByPosition.keyAt(index);
                    entryIndex = entryIndexByPosition.valueAt(index);
                    // When the search starts at a recorded group, entryCursor equals that group's
                    // own cursor row, so the first loop step adds no plain rows before it.
                    entryCursor = (int) (entries[entryIndex] & LOW_32_MASK);
                } else {
                    entryIndex = 0;
                    entryCursor = 0;
                }
            }
        } else {
            entryIndex = 0;
            entryCursor = 0;
        }

        while (entryIndex < entryCount) {
            entry = entries[entryIndex];
            cursorIndex = (int) (entry & LOW_32_MASK);
            // Each plain row between the previous group's last child and this group takes one list
            // position.
            seqPosition += cursorIndex - entryCursor;

            // Only groups beyond the furthest one reached are recorded, which keeps the map keys
            // rising, as append needs.
            if (entryIndex > cachedEntryIndex) {
                entryIndexByPosition.append(seqPosition, entryIndex);
                cachedCursorPosition = seqPosition;
                cachedCursorIndex = cursorIndex;
                cachedEntryIndex = entryIndex;
            }

            // 给定的位置在该区之前，为普通项
            if (position < seqPosition) {
                metadata.type = TYPE_ITEM;
                // Counts back from the group's cursor row: the row k places before the group in
                // the list is k rows before it in the cursor.
                metadata.cursorPosition = cursorIndex - (seqPosition - position);
                return;
            }

            boolean expanded = ((entry & EXPANDED_FLAG) != 0);
            int childCount = (int) ((entry & GROUP_SIZE_MASK) >> 32);
            if (position == seqPosition) {
                metadata.type = TYPE_GROUP;
                metadata.groupIndex = entryIndex;
                metadata.expanded = expanded;
                metadata.childCount = childCount;
                metadata.cursorPosition = cursorIndex;
                return;
            }

            // Example: 8 cursor rows with one expanded group at row 2 holding 3 children. List
            // positions 0 and 1 are items at rows 0 and 1, 2 is the group at row 2, 3 to 5 are
            // children at rows 2 to 4, and 6 to 8 are items at rows 5 to 7. The group row and its
            // first child share cursor row 2.
            if (expanded) {
                if (position < seqPosition + childCount + 1) {
                    metadata.type = TYPE_CHILD;
                    metadata.cursorPosition = (cursorIndex + (position - seqPosition) - 1);
                    return;
                }

                seqPosition += childCount + 1;
            } else {
                // A collapsed group takes only its own list position; the entryCursor update below
                // skips its children's cursor rows.
                seqPosition++;
            }

            entryCursor = cursorIndex + childCount;

            entryIndex++;
        }

        // Beyond the last group, positions map one to one onto the cursor rows that follow its
        // children.
        metadata.type = TYPE_ITEM;
        metadata.cursorPosition = entryCursor + (position - seqPosition);
    }

    /**
     * Throws IllegalArgumentException unless the position is a group. Flipping bit 63 moves the
     * list position of every row after the group, so all caches are reset before the list
     * refreshes.
     */
    public void toggleGroup(int position) {
        resolvePosition(positionInfo, position);
        if (positionInfo.type != TYPE_GROUP) {
            throw new IllegalArgumentException("Not a group at position " + position);
        }

        if (positionInfo.expanded) {
            entries[positionInfo.groupIndex] &= ~EXPANDED_FLAG;
        } else {
            entries[positionInfo.groupIndex] |= EXPANDED_FLAG;
        }

        resetState();

        notifyDataSetChanged();
    }

    /**
     * Uses the same walk as resolvePosition: plain rows before each group, plus childCount + 1
     * rows for an expanded group or 1 for a collapsed one, plus the cursor rows left after the
     * last group. In the 8-row example that gives 2 + 4 + 3 = 9 rows expanded and 2 + 1 + 3 = 6
     * collapsed.
     */
    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        }

        if (cachedCount != -1) {
            return cachedCount;
        }

        int count = 0;
        long entry;
        int cursorIndex;
        int entryCursor = 0;
        int childCount;
        for (int i = 0; i < entryCount; i++) {
            entry = entries[i];
            cursorIndex = (int) (entry & LOW_32_MASK);
            childCount = (int) ((entry & GROUP_SIZE_MASK) >> 32);

            count += cursorIndex - entryCursor;
            if ((entry & EXPANDED_FLAG) != 0) {
                count += childCount + 1;
            } else {
                count++;
            }

            entryCursor = cursorIndex + childCount;
        }

        count += cursor.getCount() - entryCursor;

        cachedCount = count;
        return cachedCount;
    }

    /**
     * Returns the adapter's own cursor moved to the resolved row, so any later move changes what
     * the result points at. Returns null when there is no cursor or the move fails.
     */
    @Override
    public Object getItem(int position) {
        if (cursor == null) {
            return null;
        }

        resolvePosition(positionInfo, position);
        if (cursor.moveToPosition(positionInfo.cursorPosition)) {
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        if (getItem(position) != null) {
            // Reads _id from the row that getItem just moved to.
            id = cursor.getLong(idColumnIndex);
        }
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        resolvePosition(positionInfo, position);
        return positionInfo.type;
    }

    /**
     * A new view is made only when convertView is null; reusing a view of the right kind relies on
     * getItemViewType and getViewTypeCount matching the three type constants. The cursor is moved
     * before binding, so each bind method reads the resolved row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        resolvePosition(positionInfo, position);

        if (convertView == null) {
            switch (positionInfo.type) {
                case TYPE_ITEM: {
                    convertView = newView(context, parent);
                    break;
                }

                case TYPE_GROUP: {
                    convertView = newGroupView(context, parent);
                    break;
                }

                case TYPE_CHILD: {
                    convertView = newChildView(context, parent);
                    break;
                }
            }
        }

        cursor.moveToPosition(positionInfo.cursorPosition);

        switch (positionInfo.type) {
            case TYPE_ITEM: {
                bindView(convertView, context, cursor);
                break;
            }

            case TYPE_GROUP: {
                bindGroupView(convertView, context, cursor, positionInfo.childCount,
                        positionInfo.expanded);
                break;
            }

            case TYPE_CHILD: {
                bindChildView(convertView, context, cursor);
                break;
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    protected abstract View newView(Context context, ViewGroup parent);

    protected abstract View newGroupView(Context context, ViewGroup parent);

    protected abstract View newChildView(Context context, ViewGroup parent);

    protected abstract void bindView(View view, Context context, Cursor cursor);

    protected abstract void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
                                          boolean expanded);

    protected abstract void bindChildView(View view, Context context, Cursor cursor);

    /**
     * Returns the smallest value of the form 2^i - 12, for i from 4 to 31, that is at least
     * capacity, or capacity itself if none is. Example: 1152 gives 2036, because 1012 is too
     * small.
     */
    private int nextCapacity(int capacity) {
        for (int i = 4; i < 32; i++) {
            int slotSize = (1 << i) - 12;
            if (capacity <= slotSize) {
                return slotSize;
            }
        }

        return capacity;
    }
}
