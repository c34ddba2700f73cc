/*
 * Exposes a card count, a base elevation and the card at each position.
 */
package ir.nordetor.biyab.Interface;

import androidx.cardview.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    int getCount();

    float getBaseElevation();

    CardView getCardViewAt(int position);
}
