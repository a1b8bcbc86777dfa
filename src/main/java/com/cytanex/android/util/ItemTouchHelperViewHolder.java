package com.cytanex.android.util;

/**
 * Interface notifying a view holder of relevant callbacks from {@code ItemTouchHelper}. <br />
 * <br />
 * If you wish to support long press to initiate drag, return {@code false} from {@code
 * ItemTouchHelper.Callback#isLongPressDragEnabled()}, and max alpha value when a long
 * press is detected, minimum alpha otherwise.
 *
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Callback notifying the viewHolder that it has been made active (pressed or dragged).
     *
     */
    void onItemSelected();

    /**
     * Callback notifying the viewHolder that it is no longer active (pressed or dragged).
     *
     */
    void onItemClear();
}
