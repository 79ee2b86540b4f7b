/*
 * Stand-in for the card list library's card with a list: init() builds the card from its header
 * initCardHeader(), initCard() and its rows initChildren(); CardViewNative inflates
 * getChildLayoutId() for each row and binds it with setupChildView(row, view).
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

    /** A row of the list. */
    public interface ListObject {
    }

    /** Called with the row that was tapped. */
    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    /** A row of a parent card, with its click listener. */
    public static class DefaultListObject implements ListObject {

        public final Card parentCard;
        public OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    public CardHeader header;
    public List<ListObject> rows;
    /** What a(boolean) sets; nothing here reads it. */
    public boolean option;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject object, View view);

    public abstract int getChildLayoutId();

    public void a(boolean option) {
        this.option = option;
    }

    public void init() {
        initCard();
        header = initCardHeader();
        rows = initChildren();
    }
}
