package com.pelrelio.parent.help;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface BackKeyListener {

    /**
     * WaitDialog and WaitDialog2 call this when the back key reaches their dialog; the dialog stays open.
     */
    void onBackPressedWhileWaiting();
}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
