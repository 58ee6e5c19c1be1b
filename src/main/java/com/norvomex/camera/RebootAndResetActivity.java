/*
 * Lets the user reboot or reset the selected camera. Each button asks for confirmation, shows a
 * progress dialog and sends an IO control request through application.selectedCamera. Replies
 * arrive in receiveIOCtrlData, which is registered in onStart and removed in onStop, so the screen
 * gets them only while it is started. A reply of either expected type dismisses the dialog and
 * shows a success toast; the other listener callbacks do nothing.
 */
package com.norvomex.camera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class RebootAndResetActivity extends AppCompatActivity implements IRegisterIOTCListener
{
    private ProgressDialog progressDialog;
    private CamApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reboot_and_reset);
        application = (CamApplication) getApplication();
    }

    public void actionReboot(View v)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_reboot)
                .setMessage(R.string.warn_confirm_message)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A new dialog is kept in the field so the response handler can dismiss
                        // it; it has no title or message.
                        progressDialog = new ProgressDialog(RebootAndResetActivity.this);
                        progressDialog.show();

                        // reboot request
                        application.selectedCamera.sendIOCtrl(0, 61604,
                                AVIOCTRLDEFs.SMsgAVIoctrlSetOneKeyRebootReq.parseContent(0));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    public void actionReset(View v)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_reset)
                .setMessage(R.string.warn_confirm_message)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same flow as reboot; both actions share the one progressDialog field, so
                        // a later request replaces the dialog the response will dismiss.
                        progressDialog = new ProgressDialog(RebootAndResetActivity.this);
                        progressDialog.show();
                        // reset request
                        application.selectedCamera.sendIOCtrl(0, 24576,
                                AVIOCTRLDEFs.SMsgAVIoctrlSetOneKeyRebootReq.parseContent(0));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
    {
        // Every incoming message type is logged in hex before filtering.
        Log.d("mark0426", "RebootAndResetActivity resp 0x" + Integer.toHexString(avIOCtrlMsgType));
        // reset response or reboot response
        if(avIOCtrlMsgType == 24577 || avIOCtrlMsgType == 61605)
        {
            // Dismissing the dialog and showing the toast touch the UI, so they are posted to the
            // UI thread instead of running in the listener callback.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The dialog exists only after a confirmation in this activity, so a reply
                    // that arrives without one just shows the toast.
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(RebootAndResetActivity.this, R.string.success, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, final int resultCode)
    {}

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
    {}

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
    {}

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
    {}

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so the camera never calls this activity while it
        // is stopped.
        application.selectedCamera.registerIOTCListener(this);
        Log.d("mark0426", "RebootAndResetActivity register IOTC listener");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        application.selectedCamera.unregisterIOTCListener(this);
        Log.d("mark0426", "RebootAndResetActivity unregister IOTC listener");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
