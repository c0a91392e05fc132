/*
 * Draws a vertical meter of ten stacked colored bands and animates it from a polled volume. A
 * self-repeating 30 ms timer turns the service's peak volume into a band count and requests a
 * redraw. Each draw paints that many bands from the bottom and moves the shown level toward the
 * target.
 */
package extra.chan.audio.extramic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class SineView extends View {
    private int w,h;
    private Paint[] paintArr;
    private Rect[] rectArr;
    private Paint p;
    private int lv =0,currentLv=0;
    private Context c;
    private int numOfRect = 10;
    private BgService bgService = null;
    private int[] colorArr = {0xffE5212F,0xffF56E36,0xffFFD041,0xffFFD041,0xffFFFE4F,0xffFFFE4F,0xffB2E94F,0xffB2E94F,0xffB2E94F,0xffB2E94F};


    public SineView(Context c, int w, int h){
        super(c);
        this.c = c;
        this.w = w;
        this.h = h;
        int rectHeight = h / numOfRect;
        rectArr = new Rect[numOfRect];
        paintArr = new Paint[numOfRect];
        for(int x = 0; x < numOfRect; x++){
            int extraHeightUp = (x!=0)?2:0;
            // Every band but the first starts 2 px lower, leaving a gap, and the last band takes
            // the division remainder: h=205 gives bands of 20, so band 9 spans 182 to 205.
            rectArr[x] = new Rect(0, x*rectHeight + extraHeightUp, this.w, x*rectHeight+ ((x==rectArr.length-1)?this.h-((numOfRect-1)*rectHeight):rectHeight) );
            Paint p = new Paint();
            p.setColor(colorArr[x]);
            paintArr[x] = p;
        }
        loop();
    }
    protected void onDraw(Canvas c) {
        for(int x = numOfRect - 1; x >= 0; x--){
            // Band 9 is the bottom one; a shown level of 3 paints bands 9, 8 and 7.
            if ((numOfRect - 1 - x) < currentLv)
                c.drawRect(rectArr[x], paintArr[x]);
        }
        // The shown level jumps up at once but falls one band per draw, so a drop decays over
        // several 30 ms ticks.
        if(lv != currentLv){
            if(lv > currentLv) {
                currentLv = lv;
            }else{
                currentLv--;
            }
        }
        super.onDraw(c);
    }
    public void setLevel(int lv){
        this.lv = lv;
    }
    public void setBgService(BgService b){
        this.bgService = b;
    }
    public void loop(){
        this.postDelayed(new Runnable() {  //this is the TIMER
            public void run() {
                if(bgService!=null) {
                    // A peak of 0.25 gives 2.5, rounded up to 3 bands; a peak below 0.04 shows
                    // nothing.
                    double vol = bgService.getVolumeMax()*numOfRect;
                    int value = 0;
                    if ( vol < 0.4 ){
                        value = 0;
                    }else{
                        value = (int)Math.ceil(vol);
                    }
                    setLevel(value);
                    invalidate();
                }
                // Reschedules even while no service is set, so polling keeps running and picks the
                // service up once setBgService is called.
                loop();
            }
        }, 30);
    }
}
