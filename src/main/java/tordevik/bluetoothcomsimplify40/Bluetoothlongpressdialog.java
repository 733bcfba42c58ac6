/*
 * Shows a titleless dialog listing ReName and Disconnect, and reports the tapped row index, 0 or
 * 1, to the registered listener before closing. With no listener set, taps are ignored and the
 * dialog stays open, so SetOnSelectItemBackListenter must be called before the user can choose.
 */
package tordevik.bluetoothcomsimplify40;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class Bluetoothlongpressdialog extends Dialog implements AdapterView.OnItemClickListener{
    private ListView the_lvmypop;// 定位到listview的控件
    public MyAdapter2 adapter = null;
    private OnSelectItemBackListenter mListenter = null;

    //定义接口
    public interface OnSelectItemBackListenter {
        public void OnSelectItemBack(int selectedWhichItme);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    void SetOnSelectItemBackListenter(OnSelectItemBackListenter mlistener) {
        mListenter = mlistener;
    }

    public Bluetoothlongpressdialog(Context context) {
        super(context);
        // 对话框初始化
        init();
    }

    // 对话框初始化方法
    void init() {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.mypopdialogactivity, null);
        // requestWindowFeature must come before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        the_lvmypop = findViewById(R.id.lvmypop);// 重新定位这个listview控件
        String[] strings = new String[]{"ReName", "Disconnect"};
        adapter = new MyAdapter2(getContext(), R.layout.bluetoothdialogitem, strings);
        the_lvmypop.setAdapter(adapter);
        the_lvmypop.setOnItemClickListener(this);// 定义listview点击事件
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListenter != null) {
            mListenter.OnSelectItemBack(position);// 点击后返回dialog值
            dismiss();
        }
    }

    /**
     * Builds a new row by inflating the item layout into a fresh LinearLayout. A recycled row is
     * cast back to LinearLayout, which holds because rows for this list come only from this
     * method.
     */
    public class MyAdapter2 extends ArrayAdapter<String> {
        private int resource;// 布局文件的资源id
        private String[] thestring;
        /**
         * Points only at the text view of the row built last; each call looks it up again.
         */
        private TextView textView;
        public MyAdapter2(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            this.resource = resource;// 保存布局的id
            this.thestring = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            String group = thestring[position];
            if (convertView == null) {
                layout = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, layout, true);
            } else {
                layout = (LinearLayout) convertView;
            }
            textView = layout.findViewById(R.id.textname);
            textView.setText(group);
            return layout;
        }
    }
}
