package com.cytanex.android.util;

/**
 * Interface notifying an adapter of relevant data states relevant for the {@code
 * ItemTouchHelper}.
 *
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
