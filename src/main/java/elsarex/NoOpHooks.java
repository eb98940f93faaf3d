/*
 * Two static methods with empty bodies; calling either one has no effect.
 */
package elsarex;

//------------------------------------------------------------------------------
// No-operation hooks
//------------------------------------------------------------------------------

public class NoOpHooks {
    public static void noOpFirst() {
    }
    
    public static void noOpSecond() {
    }
}
