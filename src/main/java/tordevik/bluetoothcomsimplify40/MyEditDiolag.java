/*
 * A title-less dialog showing a list with two fixed rows, "Edit name" and "Disconnect". The
 * constructor builds the window and the list through init. A tap on a row passes its index (0 for
 * "Edit name", 1 for "Disconnect") to the listener registered with setOnSelectItmeListenter, then
 * closes the dialog.
 */
package tordevik.bluetoothcomsimplify40;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 *    /修改名字，断开连接的弹窗/
 */
public class MyEditDiolag extends Dialog implements AdapterView.OnItemClickListener {

    private ListView the_lvmyeditdiolag = null;
    private  ArrayAdapter<String> adapter = null;//ArrayAdapter,用adapter连接，
    private  OnSelectItmeListenter mListenter=null;

    public MyEditDiolag(Context context)
    {
        super(context);
        init();
    }

    /**
     * Callback that receives the tapped row index, which matches the order of the items array.
     */
    public  interface OnSelectItmeListenter {
        void  OnSelectBack(int position);

    }
    public void setOnSelectItmeListenter(OnSelectItmeListenter back){
        mListenter=back;
    }

    void  init()
    {
        Window dialogWin = getWindow();
        dialogWin.setFormat(PixelFormat.RGBA_8888);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.myeditdiolaglayout, null);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);

        the_lvmyeditdiolag=findViewById(R.id.lvmyeditdiolag);

         String  []items={"Edit name",
                "Disconnect"};
        adapter=new ArrayAdapter<String>(getContext(),R.layout.edititem,items);//items是文字的数组，

        the_lvmyeditdiolag.setAdapter(adapter);  //不要漏了这一步，否则无效
        the_lvmyeditdiolag.setOnItemClickListener(this);//点击事件

    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // With no listener set, a tap does nothing and the dialog stays open.
        if(mListenter!=null){
            mListenter.OnSelectBack(position);
            dismiss();
        }

    }
}
