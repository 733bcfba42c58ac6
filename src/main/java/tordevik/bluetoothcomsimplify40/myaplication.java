/*
 * Application subclass that holds app-wide values. onCreate stores the running instance in a
 * static field so that getInstance can reach it from anywhere. Other code stores the screen width,
 * height, density scale and a default file name through the setters. getInstance returns null
 * until onCreate has run, and the fields stay 0, 0.0 and "" until they are set.
 */
package tordevik.bluetoothcomsimplify40;

import android.app.Application;

public class myaplication extends Application    //java中任何一个类不是其他类的就是Object的。他已经是Application的子类了。
{

//记得在AndroidManifest.xml中的标签加入
//<application
//        android:name="tordevik.bluetoothcomsimplify40.myaplication" 才有效

    private static myaplication instance;

    private int screenwidth=0;
    private int screenheight=0;
    //下面是像素密度
    private float scale = 0.0f;


    private String  defautfilename="";  //默认的文件名，私有字段通过set和get方法访问



    public int getScreenwidth() {
        return screenwidth;
    }

    public void setScreenwidth( int w) {
        this.screenwidth = w;
    }

    public int getScreenheight() {
        return screenheight;
    }

    public void setScreenheight(int h) {
        this.screenheight = h;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Density scale, for example 2.0 where one dp spans two pixels.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
    /**
     * Callers must not use this before the application's onCreate, or they receive null.
     */
    public static myaplication getInstance() {//用于获得实例，然后获取其他参数
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;//这句很重要，
    }

    public String getDefautfilename() {
        return defautfilename;
    }

    public void setDefautfilename(String defautfilename) {
        this.defautfilename = defautfilename;
    }
}
