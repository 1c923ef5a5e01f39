/*
 * Lets the user assign device keys to five joystick actions (left, right, up, down, fire) and
 * stores them in default shared preferences as JoyKey1 to JoyKey5. The arrays states, keys,
 * defKeys and labels share indexes 1 to 5 in that order, and slot 0 is unused. A handler message
 * opens one prompt dialog per action. onKey records the key for the current slot and queues the
 * next prompt after one second. Saving writes the preferences and returns the key names, joined by
 * ", ", as the action of the result intent.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class RedefineKeys extends Activity implements View.OnClickListener,DialogInterface.OnKeyListener {

	boolean changed;
	SharedPreferences pref;
	/**
	 * state is the slot being prompted, so it indexes keys and states. dcode holds the key code
	 * from the last press, which the matching release must repeat.
	 */
	int state=0,dcode=0;
	String [] states=new String[] { "",
			"LEFT",
			"RIGHT",
			"UP",
			"DOWN",
			"FIRE"};
	int [] keys=new int [] {0,0,0,0,0,0};
	int [] defKeys=new int [] {0,KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_CENTER};
	TextView [] labels=new TextView[] {null,null,null,null,null,null };
	AlertDialog dlg;
	// Shows the prompt for the next joystick direction, one after another
	Handler hDelay = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what==4242){
        		if (dlg!=null) dlg.dismiss();
        		// After FIRE, state reaches 6, which equals states.length, so no dialog opens and
        		// the sequence ends.
        		state++;
        		if (state<states.length) {
        			dlg = new AlertDialog.Builder(RedefineKeys.this).setTitle(getString(R.string.redefineJoyKeys)).setMessage(getString(R.string.pressKeyFor)+ states[state] + getString(R.string.noteKeys)).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {state=0;}
        			}).create();
        			dlg.setOnKeyListener(RedefineKeys.this);
        			dlg.show();
        		}
        	}
    	}
    };
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changed=false;
        setContentView(R.layout.definekeys);
        findViewById(R.id.bKeysOK).setOnClickListener(this);
        findViewById(R.id.bKeysCancel).setOnClickListener(this);
        findViewById(R.id.bKeysRedefine).setOnClickListener(this);
        findViewById(R.id.bKeysFire).setOnClickListener(this);  
        
        labels[1]=(TextView)findViewById(R.id.rKeyLeft);
        labels[2]=(TextView)findViewById(R.id.rKeyRight);
        labels[3]=(TextView)findViewById(R.id.rKeyUp);
        labels[4]=(TextView)findViewById(R.id.rKeyDown);
        labels[5]=(TextView)findViewById(R.id.rKeyFire);
        
        pref=PreferenceManager.getDefaultSharedPreferences(this);
        for(int i=1;i<6;i++)
        	keys[i]=pref.getInt("JoyKey"+Integer.toString(i), defKeys[i]);
        
        updateLabels();
    }
    
    
    public void updateLabels(){
    	for(int i=1;i<6;i++)
    	labels[i].setText(KeyNameGen.getName(keys[i]));
    }
    
    private void saveKeys(){
    	  SharedPreferences.Editor editor = pref.edit();
    	  String res="";
    	  for(int i=1;i<6;i++){
    		  editor.putInt("JoyKey"+Integer.toString(i), keys[i]);
    		  res+=KeyNameGen.getName(keys[i]) + ", ";
    		  }
    	  editor.commit();
    	  // Five names are always appended, so the string ends in ", ". Cutting the last two
    	  // characters drops that final separator.
    	  setResult(Activity.RESULT_OK, ((new Intent()).setAction(res.substring(0,res.length()-2))));
    }

    
	public void onClick(View v) {
    	if (v.getId()==R.id.bKeysRedefine){state=0;changed=true;hDelay.sendEmptyMessage(4242);}
    	else
    	if (v.getId()==R.id.bKeysFire){state=4;changed=true;hDelay.sendEmptyMessage(4242);} else
    	if (v.getId()==R.id.bKeysOK){
    		saveKeys();
    		finish();
    		}
    	if (v.getId()==R.id.bKeysCancel){
    		setResult(RESULT_CANCELED);
    		finish();
    	}
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed=false;
		if (event.getAction()==KeyEvent.ACTION_DOWN){
			// The menu key is not captured, so its release never matches dcode and the dialog
			// handles it as usual.
			if (keyCode!=KeyEvent.KEYCODE_MENU){
				dcode=keyCode;
				consumed=true;
			}
		} else if(event.getAction()==KeyEvent.ACTION_UP){
			if (dcode==keyCode){
				keys[state]=dcode;
				dlg.setMessage(states[state]+"="+KeyNameGen.getName(keyCode));
				// Removing any pending message first means repeated key presses within the second
				// restart the delay. Otherwise several advances would queue and skip directions.
				hDelay.removeMessages(4242);
				hDelay.sendEmptyMessageDelayed(4242,1000);
				updateLabels();
				consumed=true;
			}
	    }
		return consumed;
	}    
	
	@Override
    public void onBackPressed(){
		   // The dialog cannot be cancelled, so leaving requires choosing Yes (save, then finish)
		   // or No (finish without setting a result).
		   new AlertDialog.Builder(this)
		   .setMessage("Save changes ?")
		   .setCancelable(false)
		   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		            	 saveKeys();
		            	 finish();
		             }
		   })
		   .setNegativeButton("No", new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		            	 finish();
		             }
		   }).show();
		
	}
	
}
