/*
 * Shows a single list that joins the database chains and the KML chains, and passes the user's
 * choices to an OnSelectListener. A tap reports onSelect with the chosen chain. A long press opens
 * a rename-or-delete picker, which leads to onRename after a name is entered or to onDelete after
 * confirmation. Every dismissal of this dialog also reports onSelect(null), so a tap reaches the
 * listener as the chain followed by null.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garrotix.crumbs.DataManager.Chain;

import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * lists the chains stored in the database and the KML files in the crumbs folder. A tap selects
 * one; a long press offers rename or delete.
 */
public class DialogChains extends Dialog {
    protected Context ctx = null;
    protected OnSelectListener listener = null;
    protected SimpleDateFormat dateformat = new SimpleDateFormat("yy-MM-dd/hh:mm:ssaaa");

    /**
     * ctx must be a Crumbs activity, because onCreate casts it.
     */
    public DialogChains(Context ctx,OnSelectListener listener) {
        super(ctx);
        this.ctx = ctx;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savebundle) {
        super.onCreate(savebundle);

        setContentView(R.layout.chains);
        setTitle("Load Chain");
        // This fires on any dismissal, including the dismiss() after a tap, a rename or a delete,
        // so listeners must accept a null chain.
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dlg) {
                listener.onSelect(null);
            }
        });

        final ListView chains_chooser = findViewById(R.id.chains_chooser);
        // ctx must be a Crumbs activity. Database chains come first, then the KML files in its
        // root directory.
        final Vector<Chain> chains = DataManager.ChainDB.list(((Crumbs) ctx).getDatabase());
        chains.addAll(DataManager.ChainKML.list(((Crumbs) ctx).getRootDirectory()));
        // ArrayAdapter shows each entry by its toString, so a row shows the chain name along with
        // the length and time when they are known.
        ArrayAdapter<Chain> chooser_list = new ArrayAdapter<Chain>(ctx,android.R.layout.simple_list_item_1,chains);
        chains_chooser.setAdapter(chooser_list);
        chains_chooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v,final int position,long id) {
                // position indexes chains directly, because the adapter wraps that same vector.
                listener.onSelect(chains.get(position));
                dismiss();
            }
        });
        chains_chooser.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent,View v,final int position,long id) {
                final Chain chain = chains.get(position);
                new AlertDialog.Builder(ctx)
                .setTitle(String.format("Manage Chain %s",chain.getName()))
                .setSingleChoiceItems(new String[] { "rename","delete" },-1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg,int index) {
                        switch (index) {
                          case 0: // rename
                            new Dialog(ctx) {
                                @Override
                                public void onCreate(Bundle b) {
                                    super.onCreate(b);
                                    setTitle(String.format("Rename Chain %s",chain.getName()));
                                    final EditText editor = new EditText(ctx);
                                    setContentView(editor);
                                    editor.setSingleLine(true);
                                    editor.setText(chain.getName());
                                    editor.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View view,int kc,KeyEvent ke) {
                                            if (kc == KeyEvent.KEYCODE_ENTER) {
                                                // enter new name
                                                String name = editor.getText().toString();
                                                // Names are compared exactly against the loaded
                                                // list. The chain itself is in that list, so
                                                // pressing Enter on the unchanged name is reported
                                                // as a duplicate, and the rename dialog stays open.
                                                boolean dup = false;
                                                for (Chain c : chains) {
                                                    if (c.getName().equals(name)) {
                                                        dup = true;
                                                        break;
                                                    }
                                                }
                                                if (dup) Toast.makeText(ctx,"a chain exists with this name",Toast.LENGTH_LONG).show();
                                                else {
                                                    listener.onRename(chain,name);
                                                    dismiss();
                                                }
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                }
                            }.show();
                            // The picker and this dialog close at once, and the rename dialog
                            // stays on screen by itself. Because this dialog's dismissal sends
                            // onSelect(null) here, that call comes before any onRename.
                            dlg.dismiss(); DialogChains.this.dismiss();
                            break;
                          case 1: // delete
                            new AlertDialog.Builder(ctx)
                            .setTitle(String.format("Delete Chain %s",chain.getName()))
                            .setPositiveButton("proceed", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg,int i) {
                                    // Only "proceed" deletes. With no other button, backing out
                                    // simply closes the confirmation.
                                    listener.onDelete(chain);
                                }
                            })
                            .show();
                            dlg.dismiss(); DialogChains.this.dismiss();
                            break;
                        }
                    }
                })
                .show();
                // consumed, so lifting the finger does not also tap the chain
                return true;
            }
        });
    }

    /**
     * onSelect receives null whenever the dialog closes. The other two methods fire only after a
     * rename or delete is confirmed.
     */
    public interface OnSelectListener {
        public void onSelect(Chain chain);
        public void onDelete(Chain chain);
        public void onRename(Chain chain,String newname);
    }
}
