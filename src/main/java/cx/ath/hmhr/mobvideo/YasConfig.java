/*
 * Holds one compile-time boolean constant, set to false here.
 */
package cx.ath.hmhr.mobvideo;

public class YasConfig {
    /** 自分用に最適化する場合はtrue */
    public final static boolean IS_FOR_ME = false;
}
