/*
 * Stand-in for the card list library's card view: draws a card with a list as its inflated header
 * layout followed by one inflated row layout per row; a tap on a row calls that row's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {

    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(list.header.layoutRes, this, false);
        list.header.setupInnerViewElements(header);
        addView(header);
        for (final CardWithList.ListObject row : list.rows) {
            View view = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
            if (row instanceof CardWithList.DefaultListObject && ((CardWithList.DefaultListObject) row).listener != null) {
                view.setOnClickListener(v -> ((CardWithList.DefaultListObject) row).listener.onItemClick(row));
            }
            addView(view);
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
