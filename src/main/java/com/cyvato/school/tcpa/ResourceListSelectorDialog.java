/*
 * Builds a title-less dialog from a given layout that closes when the user touches outside it.
 */
package com.cyvato.school.tcpa;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * This class is a dialog that pops up and dismisses when click outside of it.
 */
public class ResourceListSelectorDialog extends Dialog
{
    /**
     * Builds a {@link Dialog} with the style {@link R.style#Theme_Sherlock_Dialog}
     * 
     * @param context Context to build this dialog in.
     * @param layout {@link R.layout} for the layout of the popup view.
     */
    public ResourceListSelectorDialog( Context context, int layout )
    {
        super( context, R.style.Theme_Sherlock_Dialog );
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setCanceledOnTouchOutside( true );
        setContentView( layout );
    }
}
