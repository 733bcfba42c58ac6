/*
 * Static helpers with no shared state. They round floats half-up to one or zero decimals, format
 * the current clock time, report whether the GPS provider is enabled, convert between unsigned
 * ints and signed bytes, and turn pixels into dp using a given density scale.
 */
package tordevik.bluetoothcomsimplify40;

import android.content.Context;
import android.location.LocationManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tool {
    public Tool()
    {}

    //四舍五入
    public static float sishewuru1(float a)     //正常值a是单精度浮点型
    {
        // String.valueOf gives the float's short decimal form before rounding. Example: 2.46f
        // becomes "2.5", so the method returns 2.5f.
        BigDecimal bd = new BigDecimal(String.valueOf(a));//转变为BigDecimal
        // Locale.ROOT keeps '.' as the decimal separator, so Float.parseFloat can read the output
        // on devices whose locale uses a comma.
        DecimalFormat decimalformat1=new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));   //设定规则，#为可以省略的位，0为不可以省略的位
        decimalformat1.setRoundingMode(RoundingMode.HALF_UP);       //解决四舍五入
        String p1=decimalformat1.format(bd.doubleValue());  //是双精度浮点数转化成字符串
        return  Float.parseFloat(p1); //将字符串p1转化成单精度浮点数
    }
    public static float sishewuru0(float a)
    {
        BigDecimal bd = new BigDecimal(String.valueOf(a));//发现如果就是整形的像2这样，他会变成，2.0，但保证了精确
        DecimalFormat decimalformat2=new DecimalFormat("#0", DecimalFormatSymbols.getInstance(Locale.ROOT));   //设定规则，#为可以省略的位，0为不可以省略的位
        // HALF_UP rounds 2.5f to "3", which is returned as 3.0f, and rounds -2.5f to -3.0f.
        decimalformat2.setRoundingMode(RoundingMode.HALF_UP);//解决四舍五入
        String p2=decimalformat2.format(bd.doubleValue());  //是double中的，转下才是String
        return  Float.parseFloat(p2); //实现字符串的type转换到非string
    }

    /*
     * 1、导包：import java.text.SimpleDateFormat;
     * 2、该类继承自类Object
     */
    public static String GetCureentTime()
    {
        //获取系统当前时间，并转化为字符串
        //要转化成的格式为："HH:mm" 年月日就是yyyy-MM-dd：
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        //用Date构造方法的参数表示时间
        Date date = new Date(System.currentTimeMillis());

        return simpleDateFormat.format(date);
    }


    /*
     * 判断GPS是否开启
     */
    public static boolean checkGPSIsOpen(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This reports whether the GPS provider is switched on in settings, not whether a position
        // fix is available.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }



    /*
     * 描述：
     * 被该方法修饰的类被类名引用,而不是该类的具体对象。
     */

    /**
     * 此时8位的字节byte类型进行运算会变成二进制32位的，所以不完成想要的结果
     */
   public static byte GetByte(int a)
    {
        //十进制范围为-128—127
        if(a>=128)
        {
            // Example: 255 becomes -1. Values from -128 to 127 take the other branch unchanged.
            return  (byte)(a-256);
        }
        else
        {
            return  (byte)(a);
        }
    }

    /**
     * @return  返回0-255
     */
    public static int GetInt(byte a)
    {
        int temp=a;
        if(temp<0&&temp>=-128)
        {
            // Example: -1 becomes 255, so the result always lies in 0-255.
            return  a+256;
        }
        else
        {
            return  a;//直接返回
        }
    }



    //px转dp
    public static int px2dip(float pxValue, float scale) {
        // Adding 0.5 before truncating rounds to the nearest dp. Example: 301px at scale 2.0 gives
        // 150.5 + 0.5 = 151.
        return (int) (pxValue / scale + 0.5f);
    }
}
