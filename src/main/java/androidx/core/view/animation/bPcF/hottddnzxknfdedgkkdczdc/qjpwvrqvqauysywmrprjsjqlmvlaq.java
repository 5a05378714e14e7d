/*
 * Holds a fixed set of public int constants that other code can read at compile time; the class
 * has no fields that change and no methods of its own.
 */
package androidx.core.view.animation.bPcF.hottddnzxknfdedgkkdczdc;

public final class qjpwvrqvqauysywmrprjsjqlmvlaq {
    public static final int BRGJVPUCSX = 409035446;
    public static final int CVWBOVTFOK = 1007965357;
    public static final int DLGVFKIBBH = 1704496714;
    public static final int DQQVBHISLC = -124211487;
    public static final int LZECFHUXSM = 1549692186;
    public static final int PMUYUBGYYG = 1871905049;
    public static final int XBUHZWGDRP = 1441012041;
}
