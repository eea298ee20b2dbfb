/*
 * Lets the user pick a stored chain or type a name to save under, and reports the choice to the
 * listener. Closing the dialog normally hands `result` to the listener, or null if nothing was
 * chosen. When the choice matches a stored chain, confirmOverwrite sets `block` so the dismissal
 * stays silent, and a replace/cancel dialog reports the chain or null instead. The context must be
 * a Crumbs, because its database supplies both the chain list and newly typed chains.
 */
package com.garrotix.crumbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.garrotix.crumbs.DataManager.Chain;
import com.garrotix.crumbs.DataManager.ChainDB;

import java.util.Vector;

public class DialogSave extends Dialog
{		
	/** member variables */
	protected Context ctx = null;
	protected OnSelectListener listener = null;
	/**
	 * Set once an overwrite prompt takes over reporting; nothing here clears it again.
	 */
	protected boolean block = false;
	protected Chain result = null;
	
	/** interface */
	public interface OnSelectListener
	{
		public void onSelect(Chain chain);
	}
	
	/** constructors */
	public DialogSave(Context context, OnSelectListener listener)
	{
		super(context);
		this.ctx = context;
		this.listener = listener;
	}
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/** setup layout and title */
		setContentView(R.layout.save);
		setTitle("Save Chain");
		
		/** listen for dismisses */
		setOnDismissListener(new Dialog.OnDismissListener(){
		public void onDismiss(DialogInterface dlg)
		{
			// Skipped while block is set, so the listener hears only from the overwrite prompt.
			if (!block) listener.onSelect(result);
		}});
		
		AutoCompleteTextView save_chooser = findViewById(R.id.save_chooser);
		final Vector<Chain>
			chains = ChainDB.list(((Crumbs)ctx).getDatabase());
		ArrayAdapter<Chain>
			chooser_list = new ArrayAdapter<Chain>(ctx, android.R.layout.simple_dropdown_item_1line, chains);
		save_chooser.setAdapter(chooser_list);
		save_chooser.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position counts the rows that the typed text leaves in the drop-down list
			final Chain chain = (Chain) parent.getItemAtPosition(position);
			// dismiss() runs on both branches; confirmOverwrite sets block first, so that
			// dismissal reports nothing.
			if (chains.contains(chain)) confirmOverwrite(chain); else result = chain; dismiss();
		}});
		save_chooser.setOnKeyListener(new AutoCompleteTextView.OnKeyListener(){
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_ENTER:
					// A new chain is built from the typed text, and contains uses Chain's equality
					// to decide whether it matches a stored one.
					Chain chain = new ChainDB(((Crumbs)ctx).getDatabase(), save_chooser.getText().toString(), 0, 0);
					if (chains.contains(chain)) confirmOverwrite(chain); else result = chain; dismiss();
					// Only Enter is consumed; other keys return false so the text field still
					// handles them.
					handled = true;
				break;
			}
			return handled;
		}});
	}
	
	protected void confirmOverwrite(final Chain chain)
	{
		block = true;
		new AlertDialog.Builder(ctx).
			setTitle(String.format("Chain \"%s\" Exists", chain)).
			setSingleChoiceItems(new String[] {"replace","cancel"}, 1, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int which)
				{
					switch (which) {
						// Index 0, replace, falls to default and reports the existing chain.
						default: listener.onSelect(chain); dlg.dismiss(); break;
						case 1: listener.onSelect(null); dlg.dismiss(); break;
					}
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dlg)
				{
					// Backing out of the prompt counts as cancel and reports null.
					listener.onSelect(null);
				}
			}).
			show();
	}
}
