/*
 * Click listener whose onClick returns without acting on the clicked view.
 */
package com.pelrelio.parent.help;

import android.view.View;

class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        try {
        } catch(Exception ex){
        }
    }
}
