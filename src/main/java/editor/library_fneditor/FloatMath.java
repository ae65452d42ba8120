/*
 * Float helpers that go through BigDecimal built from each float's decimal string, so 0.3f - 0.1f
 * yields 0.2f rather than a binary rounding residue. formatTime builds a minutes:seconds label
 * from them.
 */
package editor.library_fneditor;

import android.util.Log;

import java.math.BigDecimal;

public class FloatMath {


    // * 減
    public static float subtract(float minuend, float subtrahend){
        BigDecimal minuendDecimal = new BigDecimal(Float.toString(minuend));
        BigDecimal subtrahendDecimal = new BigDecimal(Float.toString(subtrahend));
        return minuendDecimal.subtract(subtrahendDecimal).floatValue();
    }
    // * 除
    public static float divide(float dividend, float divisor, int scale){
        if(scale < 0){
            Log.d("Format", "The scale must be a positive" +
                    "integer or zero");
            // A negative scale returns 0 after logging, instead of reaching BigDecimal.
            return 0f;
        }
        BigDecimal dividendDecimal = new BigDecimal(Float.toString(dividend));
        BigDecimal divisorDecimal = new BigDecimal(Float.toString(divisor));
        // Rounds half up to scale decimals; 1f / 3f at scale 2 gives 0.33f. A zero divisor makes
        // BigDecimal throw ArithmeticException.
        return dividendDecimal.divide(divisorDecimal, scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }


    public static String formatTime(float time){

        int min = 0;
        // For example, 125.5 loses 60 twice, giving min 2 and time 5.5, which is returned as
        // "2:05.5".
        while (time >= 60){
            min += 1;
            time = FloatMath.subtract(time, 60);
        }


        if (time < 10){
            return min + ":0" + time;
        } else {
            return min + ":" + time;
        }

    }


}
