/*
 * Converts between unsigned values 0-255 and Java's signed byte. GetByte turns 200 into -56 by
 * subtracting 256, and GetInt turns -56 back into 200 by adding 256.
 */
package tordevik.bluetoothcomsimplify40;

import android.content.Context;

/**
 * java中byte的数值范围为-128—127，而16进制的数值范围为0x0—0xFF；十进制范围为0-255
 *
 */

public class MyTxtFile
{

    public MyTxtFile(Context content)
    {
    }
    public MyTxtFile()
    {

    }

    /**
     * 此时8位的字节byte类型进行运算会变成二进制32位的，所以不完成想要的结果
     */
    byte   GetByte(int a)
    {
        //十进制范围为-128—127
        if(a>=128)
        {
            return  (byte)(a-256);
        }
        else
        {
            return  (byte)(a);
        }
    }


    /**
     * 返回十进制
     * @return  返回0-255
     */
    int GetInt(byte a)
    {
        int temp=a;
        // A byte is never below -128, so only the sign decides the branch.
        if(temp<0&&temp>=-128)
        {
            return  a+256;
        }
        else
        {
            return  a;//直接返回
        }

    }
}
