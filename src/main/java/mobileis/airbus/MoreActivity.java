/*
 * Settings screen shown under tab index 4, with a data update button. When DBHelper.dbUpdate is
 * set, the button opens DatabaseActivity with the update date and request code 1. Otherwise it
 * shows a notice that the data is current. A RESULT_OK for request code 1 stores
 * DBHelper.dbVersion through mHelper and reselects tab 4.
 */
package mobileis.airbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MoreActivity extends Activity {

	TabView tabView;
	DBHelper mHelper;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.more_activity);

		tabView = (TabView) this.findViewById(R.id.tab);
        tabView.setTabIndex(4);
        
        mHelper = new DBHelper(this);

        ImageButton updateBtn = (ImageButton) findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//check for data update 
				if(DBHelper.dbUpdate){
					//call for datebase update activity
					Intent intent = new Intent(MoreActivity.this,DatabaseActivity.class);
					intent.putExtra("date", DBHelper.dbUpdateDate);
					startActivityForResult(intent,1);
					overridePendingTransition(R.anim.view_down2, R.anim.hold);
				}
				else
				{//show informative msg for data up to data
					AlertDialog.Builder adb = new AlertDialog.Builder(MoreActivity.this);
		            adb.setTitle(getString(R.string.database_version_title));
		            adb.setMessage(getString(R.string.database_version_memo));
		            // The OK handler is empty, so the button only closes the dialog.
		            adb.setPositiveButton(R.string.bookmark_ok,
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog,
		                                int which) {
		                            // Ok버튼 클릭시 수행
		                        }
		                    });		           
		            adb.show();
				}
			}
		});        
	}
	
	protected void onActivityResult(int requestCode, int resultcode, Intent data) {
		
		  // Only request code 1 from the update button is handled; any other result code leaves
		  // the stored version unchanged.
		  if ((requestCode == 1) && (resultcode == Activity.RESULT_OK)) {   
			  mHelper.UpdateDatabaseVersion(DBHelper.dbVersion);
			  tabView.setTabIndex(4);
	    	} 
			
	}
}
