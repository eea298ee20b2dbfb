/*
 * Asks for a numeric tolerance and passes it to the listener when the dialog closes. Pressing
 * Enter with a number stores it in `result` and dismisses. Closing it any other way reports null.
 */
package com.garrotix.crumbs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class DialogSimplify extends Dialog
{		
	/** member variables */
	protected Context ctx = null;
	protected OnSelectListener listener = null;
	protected boolean block = false;
	protected Double result = null;
	
	/** interface */
	public interface OnSelectListener
	{
		public void onSelect(Double tolerance);
	}
	
	/** constructors */
	public DialogSimplify(Context context, OnSelectListener listener)
	{
		super(context);
		this.ctx = context;
		this.listener = listener;
	}
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/** setup layout and title */
		setContentView(R.layout.simplify);
		setTitle("Simplify Chain");
		
		/** listen for dismisses */
		setOnDismissListener(new Dialog.OnDismissListener(){
		public void onDismiss(DialogInterface dlg)
		{
			// Receives null when the dialog closes before any number was parsed.
			if (!block) listener.onSelect(result);
		}});
		
		final EditText simplify_tolerance = findViewById(R.id.simplify_tolerance);
		simplify_tolerance.setOnKeyListener(new EditText.OnKeyListener(){
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_ENTER:
					// Empty or non-numeric text is no tolerance, and the dialog stays open.
					try {
						result = Double.parseDouble(simplify_tolerance.getText().toString());
						dismiss();
					} catch (NumberFormatException ex) {
					}
					// Enter is consumed even when parsing fails, so the field never receives it.
					handled = true;
				break;
			}
			return handled;
		}});
	}
}
