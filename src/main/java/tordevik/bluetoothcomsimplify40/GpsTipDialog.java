/*
 * Shows a titleless dialog on a transparent background with OK and Cancel buttons and a no-remind
 * checkbox. Either button passes the listener, if one is set, whether OK was pressed and whether
 * the checkbox is ticked, then closes the dialog. With no listener the dialog still closes on
 * either button.
 */
package tordevik.bluetoothcomsimplify40;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class GpsTipDialog extends Dialog implements View.OnClickListener {
    // 定义控件
    private Button the_btgpsdialogok = null, the_btgpsdialogcancel = null;
    private CheckBox cb_gpsnoremind = null;
    private OngpsdialogBackListenter mgpsdialogBackListenter = null;

    public interface OngpsdialogBackListenter {
        public void OngpsdialogBack(Boolean isok, Boolean noremind);
    }

    public void SetOngpsdialogBackListenter(OngpsdialogBackListenter mlistener) {
        mgpsdialogBackListenter = mlistener;
    }

    public GpsTipDialog(Context context) {
        super(context);
        init();
    }


    // Dialog初始化方法
    void init() {
        // 初始化自定义的窗口效果dialog
        getWindow().setFormat(PixelFormat.RGBA_8888);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_gpstipdialog, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        Window dialogWindow = this.getWindow();
        // Swaps the default dialog background for a transparent one, so only the inflated layout
        // is drawn.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        // 定位控件
        the_btgpsdialogok = findViewById(R.id.btgpsdialogok);
        the_btgpsdialogcancel = findViewById(R.id.btgpsdialogcancel);
        cb_gpsnoremind = findViewById(R.id.cb_gpsnoremind);

        the_btgpsdialogok.setOnClickListener(this);
        the_btgpsdialogcancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Both branches report before dismissing, so the listener reads the checkbox state while
        // the dialog is still showing. Clicks from other views match no case and are ignored.
        switch (v.getId()) {
            case R.id.btgpsdialogcancel:
                if (mgpsdialogBackListenter != null) {
                    mgpsdialogBackListenter.OngpsdialogBack(false, cb_gpsnoremind.isChecked());// 点击后返回dialog值
                }
                this.dismiss();// 窗口消失
                break;
            case R.id.btgpsdialogok:
                if (mgpsdialogBackListenter != null) {
                    mgpsdialogBackListenter.OngpsdialogBack(true, cb_gpsnoremind.isChecked());
                }
                this.dismiss();// 窗口消失
                break;
        }
    }

    /**
     * Left empty so the back key neither dismisses nor cancels the dialog.
     */
    @Override
    public void onBackPressed() {

    }
}
