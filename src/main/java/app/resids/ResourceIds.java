/*
 * Supplies read-only lookup data as public static fields, with no methods. The int constants hold
 * small positions. The int arrays list numeric ids and are filled once by the static initializer
 * when the class is first initialized. A position constant only has meaning against the array it
 * indexes, and nothing in this class links a constant to an array, so that pairing is kept by the
 * callers. The same id often sits in several arrays at different positions. In every array that
 * holds both kinds, all values near 16.8 million come before the values above 2.13 billion.
 */
package app.resids;

/**
 * Attribute index constants and attribute id arrays.
 */
public final class ResourceIds {
    /**
     * Fields are declared in name order, not value order, so one numeric run is spread across the
     * list: m0 = 0 through z0 = 13, declared further down, carry on here as A0 = 14 up to X0 = 37,
     * and then Y0 = 39 and Z0 = 40 follow with no 38 between them. These are compile-time
     * constants, so each caller's compiled code holds a copy of the value, and changing one here
     * reaches a caller only once that caller is recompiled too.
     */
    public static final int A0 = 14;
    /**
     * A1 = 15 continues the run l1 = 0 … z1 = 14 and goes on up to I1 = 23. A Java array of length
     * n accepts only indexes 0 to n - 1, so any array read with I1 needs at least 24 entries, and
     * a 23-entry array would throw ArrayIndexOutOfBoundsException.
     */
    public static final int A1 = 15;
    /**
     * A3 = 6 sits in the unbroken run u3 = 0, v3 = 1 … z3 = 5, A3 = 6 … D3 = 9, ten consecutive
     * positions.
     */
    public static final int A3 = 6;
    /**
     * A5 = 1 follows z5 = 0, and the run climbs by exactly one per letter up to I5 = 9.
     */
    public static final int A5 = 1;
    /**
     * A7 = 49 carries on from z7 = 48, which ends the gap-free run a7 = 23 … z7 = 48. The run then
     * rises to K7 = 59, skips 60 and 61, and resumes at L7 = 62 up to U7 = 71. No constant in this
     * class has the value 60 or 61.
     */
    public static final int A7 = 49;
    public static final int B0 = 15;
    public static final int B1 = 16;
    public static final int B3 = 7;
    /**
     * B4 = 0 opens a run that rises by exactly one per letter, C4 = 1 through Z4 = 24, with no
     * gaps.
     */
    public static final int B4 = 0;
    public static final int B5 = 2;
    /**
     * Equal values here, such as B6 and D6 both being 0, do not clash. Each value is only a
     * position, read against whichever array the caller indexes, and is not a unique key.
     */
    public static final int B6 = 0;
    public static final int B7 = 50;
    public static final int C0 = 16;
    public static final int C1 = 17;
    public static final int C3 = 8;
    public static final int C4 = 1;
    public static final int C5 = 3;
    public static final int C7 = 51;
    public static final int D0 = 17;
    public static final int D1 = 18;
    public static final int D3 = 9;
    public static final int D4 = 2;
    public static final int D5 = 4;
    /**
     * D6 = 0 starts the run E6 = 1 … Z6 = 22, which climbs by one per letter with no gaps.
     */
    public static final int D6 = 0;
    public static final int D7 = 52;
    public static final int E0 = 18;
    public static final int E1 = 19;
    /**
     * E2 = 0 through J2 = 5 form a six-value run, separate from the later run L2 = 0 … Z2 = 14,
     * which also starts at 0.
     */
    public static final int E2 = 0;
    public static final int E4 = 3;
    public static final int E5 = 5;
    public static final int E6 = 1;
    public static final int E7 = 53;
    public static final int F0 = 19;
    public static final int F1 = 20;
    public static final int F2 = 1;
    public static final int F4 = 4;
    public static final int F5 = 6;
    public static final int F6 = 2;
    public static final int F7 = 54;
    public static final int G0 = 20;
    public static final int G1 = 21;
    public static final int G2 = 2;
    /**
     * G3 = 0 starts a run that reaches K3 = 4, leaves out 5, and continues L3 = 6 … P3 = 10. The
     * later run l3 = 1 … s3 = 9 also has no 5, going straight from o3 = 4 to p3 = 6.
     */
    public static final int G3 = 0;
    public static final int G4 = 5;
    public static final int G5 = 7;
    public static final int G6 = 3;
    public static final int G7 = 55;
    public static final int H0 = 21;
    public static final int H1 = 22;
    public static final int H2 = 3;
    public static final int H3 = 1;
    public static final int H4 = 6;
    public static final int H5 = 8;
    public static final int H6 = 4;
    public static final int H7 = 56;
    public static final int I0 = 22;
    public static final int I1 = 23;
    public static final int I2 = 4;
    public static final int I3 = 2;
    public static final int I4 = 7;
    public static final int I5 = 9;
    public static final int I6 = 5;
    public static final int I7 = 57;
    public static final int J0 = 23;
    public static final int J2 = 5;
    public static final int J3 = 3;
    public static final int J4 = 8;
    public static final int J6 = 6;
    public static final int J7 = 58;
    /**
     * The single-letter int constants form three runs: K = 0 up to Z = 15, l = 0 up to t = 8, and
     * w = 0 up to y = 2.
     */
    public static final int K = 0;
    public static final int K0 = 24;
    /**
     * K1 = 0 and L1 = 1 stand apart from the l1 … I1 run, which starts again at 0. Java names are
     * case-sensitive, so K1 and k1 are different fields, and k1 is an array field declared below,
     * not a position.
     */
    public static final int K1 = 0;
    public static final int K3 = 4;
    public static final int K4 = 9;
    public static final int K6 = 7;
    public static final int K7 = 59;
    public static final int L = 1;
    public static final int L0 = 25;
    public static final int L1 = 1;
    public static final int L2 = 0;
    public static final int L3 = 6;
    public static final int L4 = 10;
    /**
     * L5 = 2 through P5 = 6 form a five-value run that does not start at 0, unlike most runs in
     * this class.
     */
    public static final int L5 = 2;
    public static final int L6 = 8;
    public static final int L7 = 62;
    public static final int M = 2;
    public static final int M0 = 26;
    public static final int M2 = 1;
    public static final int M3 = 7;
    public static final int M4 = 11;
    public static final int M5 = 3;
    public static final int M6 = 9;
    public static final int M7 = 63;
    public static final int N = 3;
    public static final int N0 = 27;
    public static final int N2 = 2;
    public static final int N3 = 8;
    public static final int N4 = 12;
    public static final int N5 = 4;
    public static final int N6 = 10;
    public static final int N7 = 64;
    public static final int O = 4;
    public static final int O0 = 28;
    public static final int O2 = 3;
    public static final int O3 = 9;
    public static final int O4 = 13;
    public static final int O5 = 5;
    public static final int O6 = 11;
    public static final int O7 = 65;
    public static final int P = 5;
    public static final int P0 = 29;
    public static final int P2 = 4;
    public static final int P3 = 10;
    public static final int P4 = 14;
    public static final int P5 = 6;
    public static final int P6 = 12;
    public static final int P7 = 66;
    public static final int Q = 6;
    public static final int Q0 = 30;
    public static final int Q2 = 5;
    public static final int Q4 = 15;
    public static final int Q6 = 13;
    public static final int Q7 = 67;
    public static final int R = 7;
    public static final int R0 = 31;
    public static final int R2 = 6;
    public static final int R4 = 16;
    public static final int R6 = 14;
    public static final int R7 = 68;
    public static final int S = 8;
    public static final int S0 = 32;
    public static final int S2 = 7;
    public static final int S4 = 17;
    public static final int S6 = 15;
    public static final int S7 = 69;
    public static final int T = 9;
    public static final int T0 = 33;
    public static final int T2 = 8;
    /**
     * T3 = 0 and U3 = 1 form a two-value run. T5 = 0 starts its own run through Z5 = 6, and W3 = 0
     * with X3 = 1 is another short pair below.
     */
    public static final int T3 = 0;
    public static final int T4 = 18;
    public static final int T5 = 0;
    public static final int T6 = 16;
    public static final int T7 = 70;
    public static final int U = 10;
    public static final int U0 = 34;
    public static final int U2 = 9;
    public static final int U3 = 1;
    public static final int U4 = 19;
    public static final int U5 = 1;
    public static final int U6 = 17;
    public static final int U7 = 71;
    public static final int V = 11;
    public static final int V0 = 35;
    public static final int V2 = 10;
    public static final int V4 = 20;
    public static final int V5 = 2;
    public static final int V6 = 18;
    public static final int W = 12;
    public static final int W0 = 36;
    public static final int W2 = 11;
    public static final int W3 = 0;
    public static final int W4 = 21;
    public static final int W5 = 3;
    public static final int W6 = 19;
    /**
     * W7 = 0, X7 = 1 and Y7 = 2 form a short run at the low end, apart from the a7 … U7 run, which
     * starts at 23.
     */
    public static final int W7 = 0;
    public static final int X = 13;
    public static final int X0 = 37;
    public static final int X2 = 12;
    public static final int X3 = 1;
    public static final int X4 = 22;
    public static final int X5 = 4;
    public static final int X6 = 20;
    public static final int X7 = 1;
    public static final int Y = 14;
    public static final int Y0 = 39;
    public static final int Y2 = 13;
    public static final int Y4 = 23;
    public static final int Y5 = 5;
    public static final int Y6 = 21;
    public static final int Y7 = 2;
    public static final int Z = 15;
    public static final int Z0 = 40;
    public static final int Z1 = 0;
    public static final int Z2 = 14;
    public static final int Z4 = 24;
    public static final int Z5 = 6;
    public static final int Z6 = 22;
    /**
     * a0 = 16 through f0 = 21 climb by one, and then g0 = 23 leaves out 22.
     */
    public static final int a0 = 16;
    public static final int a1 = 41;
    public static final int a2 = 1;
    public static final int a3 = 15;
    public static final int a4 = 0;
    /**
     * a5 = 25, b5 = 26 and c5 = 27 are followed by d5 = 30, leaving out 28 and 29. The run then
     * goes on from e5 = 31 up to h5 = 34.
     */
    public static final int a5 = 25;
    public static final int a6 = 7;
    public static final int a7 = 23;
    public static final int b0 = 17;
    public static final int b3 = 16;
    public static final int b4 = 1;
    public static final int b5 = 26;
    public static final int b6 = 8;
    public static final int b7 = 24;
    public static final int c0 = 18;
    /**
     * c3 = 19 follows a3 = 15 and b3 = 16, so 17 and 18 have no constant in this run, which
     * continues d3 = 20, e3 = 21.
     */
    public static final int c3 = 19;
    public static final int c4 = 2;
    public static final int c5 = 27;
    public static final int c6 = 9;
    public static final int c7 = 25;
    public static final int d0 = 19;
    public static final int d2 = 0;
    public static final int d3 = 20;
    public static final int d5 = 30;
    public static final int d7 = 26;
    public static final int e0 = 20;
    /**
     * e1 = 0 with f1 = 1, and h1 = 0 through j1 = 2 further down, are two more short runs that
     * each start at 0.
     */
    public static final int e1 = 0;
    public static final int e3 = 21;
    public static final int e4 = 0;
    public static final int e5 = 31;
    public static final int e7 = 27;
    public static final int f0 = 21;
    public static final int f1 = 1;
    public static final int f4 = 1;
    public static final int f5 = 32;
    public static final int f7 = 28;
    public static final int g0 = 23;
    public static final int g3 = 0;
    public static final int g4 = 2;
    public static final int g5 = 33;
    public static final int g7 = 29;
    public static final int h1 = 0;
    public static final int h3 = 1;
    public static final int h5 = 34;
    public static final int h7 = 30;
    public static final int i1 = 1;
    public static final int i2 = 0;
    public static final int i3 = 2;
    public static final int i7 = 31;
    public static final int j1 = 2;
    public static final int j2 = 1;
    public static final int j3 = 3;
    /**
     * j4 = 0 through n4 = 4 form a five-value run. a4 = 0 … c4 = 2 and e4 = 0 … g4 = 2 are
     * separate three-value runs.
     */
    public static final int j4 = 0;
    public static final int j7 = 32;
    public static final int k2 = 2;
    public static final int k4 = 1;
    public static final int k7 = 33;
    public static final int l = 0;
    public static final int l1 = 0;
    public static final int l3 = 1;
    public static final int l4 = 2;
    public static final int l7 = 34;
    public static final int m = 1;
    public static final int m0 = 0;
    public static final int m1 = 1;
    public static final int m3 = 2;
    public static final int m4 = 3;
    public static final int m7 = 35;
    public static final int n = 2;
    public static final int n0 = 1;
    public static final int n1 = 2;
    public static final int n3 = 3;
    public static final int n4 = 4;
    /**
     * n6 = 0 through x6 = 10 climb by one, and then y6 = 12 and z6 = 14 leave out 11 and 13.
     */
    public static final int n6 = 0;
    public static final int n7 = 36;
    public static final int o = 3;
    public static final int o0 = 2;
    public static final int o1 = 3;
    public static final int o3 = 4;
    public static final int o5 = 0;
    public static final int o6 = 1;
    public static final int o7 = 37;
    public static final int p = 4;
    public static final int p0 = 3;
    public static final int p1 = 4;
    public static final int p3 = 6;
    public static final int p6 = 2;
    public static final int p7 = 38;
    public static final int q = 5;
    public static final int q0 = 4;
    public static final int q1 = 5;
    public static final int q3 = 7;
    public static final int q6 = 3;
    public static final int q7 = 39;
    public static final int r = 6;
    public static final int r0 = 5;
    public static final int r1 = 6;
    public static final int r3 = 8;
    public static final int r6 = 4;
    public static final int r7 = 40;
    public static final int s = 7;
    public static final int s0 = 6;
    public static final int s1 = 7;
    public static final int s3 = 9;
    public static final int s6 = 5;
    public static final int s7 = 41;
    public static final int t = 8;
    public static final int t0 = 7;
    public static final int t1 = 8;
    public static final int t5 = 0;
    public static final int t6 = 6;
    public static final int t7 = 42;
    public static final int u0 = 8;
    public static final int u1 = 9;
    public static final int u3 = 0;
    public static final int u6 = 7;
    public static final int u7 = 43;
    public static final int v0 = 9;
    public static final int v1 = 10;
    public static final int v3 = 1;
    public static final int v5 = 0;
    public static final int v6 = 8;
    public static final int v7 = 44;
    public static final int w = 0;
    public static final int w0 = 10;
    public static final int w1 = 11;
    public static final int w3 = 2;
    public static final int w6 = 9;
    public static final int w7 = 45;
    public static final int x = 1;
    public static final int x0 = 11;
    public static final int x1 = 12;
    public static final int x3 = 3;
    public static final int x6 = 10;
    public static final int x7 = 46;
    public static final int y = 2;
    public static final int y0 = 12;
    public static final int y1 = 13;
    public static final int y3 = 4;
    public static final int y6 = 12;
    public static final int y7 = 47;
    public static final int z0 = 13;
    public static final int z1 = 14;
    public static final int z3 = 5;
    /**
     * z5 = 0 is the start of the run that A5 = 1 … I5 = 9 continues. o5, t5 and v5 are also 0,
     * each in a run of its own.
     */
    public static final int z5 = 0;
    public static final int z6 = 14;
    public static final int z7 = 48;
    /**
     * Each array field is a blank final: it is declared without a value and assigned exactly once
     * in the static block below. Deleting one of those assignments, or adding a second, stops
     * compilation. final fixes only the reference, not the contents, so any code may still write
     * an element, and every reader would see that write because each field holds one shared array
     * object.
     */
    public static final int[] a;
    public static final int[] b;
    public static final int[] c;
    public static final int[] d;
    public static final int[] e;
    public static final int[] f;
    public static final int[] g;
    public static final int[] h;
    public static final int[] i;
    public static final int[] j;
    public static final int[] k;
    public static final int[] u;
    public static final int[] v;
    public static final int[] z;
    public static final int[] A;
    public static final int[] B;
    public static final int[] C;
    public static final int[] D;
    public static final int[] E;
    public static final int[] F;
    public static final int[] G;
    public static final int[] H;
    public static final int[] I;
    public static final int[] J;
    public static final int[] h0;
    public static final int[] i0;
    public static final int[] j0;
    public static final int[] k0;
    public static final int[] l0;
    public static final int[] b1;
    public static final int[] c1;
    public static final int[] d1;
    public static final int[] g1;
    public static final int[] k1;
    public static final int[] J1;
    public static final int[] M1;
    public static final int[] N1;
    public static final int[] O1;
    public static final int[] P1;
    public static final int[] Q1;
    public static final int[] R1;
    public static final int[] S1;
    public static final int[] T1;
    public static final int[] U1;
    public static final int[] V1;
    public static final int[] W1;
    public static final int[] X1;
    public static final int[] Y1;
    public static final int[] b2;
    public static final int[] c2;
    public static final int[] e2;
    public static final int[] f2;
    public static final int[] g2;
    public static final int[] h2;
    public static final int[] l2;
    public static final int[] m2;
    public static final int[] n2;
    public static final int[] o2;
    public static final int[] p2;
    public static final int[] q2;
    public static final int[] r2;
    public static final int[] s2;
    public static final int[] t2;
    public static final int[] u2;
    public static final int[] v2;
    public static final int[] w2;
    public static final int[] x2;
    public static final int[] y2;
    public static final int[] z2;
    public static final int[] A2;
    public static final int[] B2;
    public static final int[] C2;
    public static final int[] D2;
    public static final int[] K2;
    public static final int[] f3;
    public static final int[] k3;
    public static final int[] t3;
    public static final int[] E3;
    public static final int[] F3;
    public static final int[] Q3;
    public static final int[] R3;
    public static final int[] S3;
    public static final int[] V3;
    public static final int[] Y3;
    public static final int[] Z3;
    public static final int[] d4;
    public static final int[] h4;
    public static final int[] i4;
    public static final int[] o4;
    public static final int[] p4;
    public static final int[] q4;
    public static final int[] r4;
    public static final int[] s4;
    public static final int[] t4;
    public static final int[] u4;
    public static final int[] v4;
    public static final int[] w4;
    public static final int[] x4;
    public static final int[] y4;
    public static final int[] z4;
    public static final int[] A4;
    public static final int[] i5;
    public static final int[] j5;
    public static final int[] k5;
    public static final int[] l5;
    public static final int[] m5;
    public static final int[] n5;
    public static final int[] p5;
    public static final int[] q5;
    public static final int[] r5;
    public static final int[] s5;
    public static final int[] u5;
    public static final int[] w5;
    public static final int[] x5;
    public static final int[] y5;
    public static final int[] J5;
    public static final int[] K5;
    public static final int[] Q5;
    public static final int[] R5;
    public static final int[] S5;
    public static final int[] d6;
    public static final int[] e6;
    public static final int[] f6;
    public static final int[] g6;
    public static final int[] h6;
    public static final int[] i6;
    public static final int[] j6;
    public static final int[] k6;
    public static final int[] l6;
    public static final int[] m6;
    public static final int[] A6;
    public static final int[] C6;
    public static final int[] V7;
    public static final int[] Z7;
    public static final int[] a8;
    public static final int[] b8;
    public static final int[] c8;
    public static final int[] d8;
    public static final int[] e8;
    public static final int[] f8;
    public static final int[] g8;
    public static final int[] h8;

    static {
        // The static initializer runs once, when the class is first initialized. Each array is
        // built only from literals and none reads another field, so the order of these assignments
        // does not change any result. Reading an int constant does not start this block, because
        // Java inlines constant variables, but the first read of any array field does. a has 29
        // entries, so its valid indexes are 0 to 28, and its id 2130968969 sits at index 12.
        a = new int[]{2130968647, 2130968654, 2130968655, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866,
                2130968867, 2130968912, 2130968937, 2130968938, 2130968969, 2130969087, 2130969095, 2130969101,
                2130969102, 2130969106, 2130969125, 2130969147, 2130969280, 2130969408, 2130969456, 2130969463,
                2130969464, 2130969583, 2130969587, 2130969717, 2130969731};
        // b holds a single id, so only index 0 is valid. The same id is also at index 0 of T1, y2
        // and A4.
        b = new int[]{16842931};
        c = new int[]{16843071};
        // d has length 0, so any index throws ArrayIndexOutOfBoundsException and a loop over it
        // runs zero times. z below is a separate empty array, since each new expression creates
        // its own object.
        d = new int[0];
        // e shares several ids with a but not always at the same positions. 2130968647 and
        // 2130968654 are at indexes 0 and 1 in both, yet 2130969587 is a[26] and e[4], so an index
        // taken for a cannot be reused on e.
        e = new int[]{2130968647, 2130968654, 2130968796, 2130969087, 2130969587, 2130969731};
        f = new int[]{2130968996, 2130969131};
        g = new int[]{16842994, 2130968711, 2130968714, 2130969269, 2130969270, 2130969404, 2130969527, 2130969535};
        // h and f6 list the same six ids in the same order, yet each new expression makes a
        // distinct array. So h == f6 is false, a write into one leaves the other unchanged, and
        // their contents compare equal only through Arrays.equals.
        h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        i = new int[]{16842960, 16843161};
        j = new int[]{16843161, 16843849, 16843850, 16843851};
        // k has 9 entries. The id 2130968969, which is a[12], appears here as k[3], after three
        // values from the smaller range.
        k = new int[]{16842964, 16843919, 16844096, 2130968969, 2130968997, 2130969258, 2130969259, 2130969260,
                2130969573};
        u = new int[]{2130969564, 2130969565, 2130969569, 2130969570};
        v = new int[]{2130969253, 2130969254, 2130969255};
        z = new int[0];
        A = new int[]{16843033, 2130969553, 2130969714, 2130969715};
        B = new int[]{16843074, 2130969710, 2130969711, 2130969712};
        C = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // D has 22 entries. It shares 2130969065 and 2130969074 with m6, but here they are D[16]
        // and D[17], while in m6 they are m6[12] and m6[13].
        D = new int[]{16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968950, 2130968951,
                2130968952, 2130968953, 2130968955, 2130968956, 2130968957, 2130968958, 2130968973, 2130969029,
                2130969065, 2130969074, 2130969173, 2130969262, 2130969629, 2130969684};
        // E, at 127 entries, is the longest array in the class, so its valid indexes run 0 to 126.
        // Every position constant in this class, the largest being U7 = 71, falls inside that
        // range, and any index of 127 or more would throw.
        E = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
                2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
                2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
                2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
                2130968609, 2130968610, 2130968614, 2130968619, 2130968620, 2130968621, 2130968622, 2130968639,
                2130968684, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968716, 2130968717,
                2130968743, 2130968754, 2130968809, 2130968810, 2130968811, 2130968813, 2130968814, 2130968815,
                2130968816, 2130968835, 2130968837, 2130968848, 2130968877, 2130968934, 2130968935, 2130968936,
                2130968940, 2130968945, 2130968962, 2130968963, 2130968966, 2130968967, 2130968968, 2130969101,
                2130969119, 2130969265, 2130969266, 2130969267, 2130969268, 2130969271, 2130969272, 2130969273,
                2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969433, 2130969434,
                2130969435, 2130969455, 2130969457, 2130969471, 2130969473, 2130969474, 2130969475, 2130969500,
                2130969501, 2130969502, 2130969503, 2130969545, 2130969546, 2130969594, 2130969652, 2130969654,
                2130969655, 2130969656, 2130969658, 2130969659, 2130969660, 2130969661, 2130969672, 2130969673,
                2130969734, 2130969735, 2130969737, 2130969738, 2130969774, 2130969788, 2130969789, 2130969790,
                2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796, 2130969797};
        F = new int[]{2130968648, 2130968658, 2130968659, 2130968661, 2130968662, 2130968663, 2130969103, 2130969104,
                2130969336, 2130969414, 2130969772, 2130969773};
        G = new int[]{16843065, 2130969092, 2130969126, 2130969348, 2130969520, 2130969522, 2130969746, 2130969749,
                2130969754};
        H = new int[]{2130968618, 2130968656, 2130968969, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019,
                2130969020, 2130969021, 2130969096, 2130969344, 2130969407, 2130969426, 2130969428, 2130969429,
                2130969485};
        I = new int[]{16843072, 2130968852, 2130969141};
        // J has 24 entries. Its indexes 14 to 20 hold, in the same order, the seven ids that make
        // up q2, so J[14 + n] equals q2[n] for n from 0 to 6.
        J = new int[]{16843039, 16843040, 16843840, 2130968656, 2130968670, 2130968671, 2130968672, 2130968673,
                2130968674, 2130968676, 2130968677, 2130968678, 2130968679, 2130969081, 2130969285, 2130969286,
                2130969287, 2130969426, 2130969428, 2130969429, 2130969432, 2130969507, 2130969515, 2130969519};
        h0 = new int[]{2130968623};
        i0 = new int[]{2130969470, 2130969518};
        j0 = new int[]{16843071, 16843072, 2130968720, 2130968721, 2130968722, 2130968724, 2130968725, 2130968726,
                2130968868, 2130968869, 2130968871, 2130968872, 2130968874};
        k0 = new int[]{16843016, 2130968740, 2130968741, 2130968742};
        // l0 has 42 entries, indexes 0 to 41. Its first seven values come from the smaller range,
        // so its first larger id, 2130968746, is l0[7].
        l0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968746, 2130968747,
                2130968751, 2130968752, 2130968755, 2130968756, 2130968757, 2130968759, 2130968760, 2130968761,
                2130968762, 2130968763, 2130968764, 2130968765, 2130968770, 2130968771, 2130968772, 2130968774,
                2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968985,
                2130969093, 2130969107, 2130969111, 2130969487, 2130969507, 2130969515, 2130969524, 2130969674,
                2130969689};
        b1 = new int[]{2130968745, 2130968766, 2130968767, 2130968768, 2130969504, 2130969536, 2130969537};
        c1 = new int[]{2130969127, 2130969129, 2130969130};
        d1 = new int[]{2130968785, 2130968788};
        g1 = new int[]{2130968786, 2130969316, 2130969505};
        k1 = new int[]{2130968800, 2130968801, 2130968802, 2130968875, 2130968999, 2130969000, 2130969001, 2130969002,
                2130969003, 2130969004, 2130969005, 2130969006, 2130969014, 2130969076, 2130969339, 2130969494,
                2130969496, 2130969574, 2130969717, 2130969719, 2130969720, 2130969727, 2130969730, 2130969733};
        J1 = new int[]{2130969183, 2130969184};
        M1 = new int[]{16843173, 16843551, 16844359, 2130968624, 2130969169};
        N1 = new int[]{16843015, 2130968708, 2130968718, 2130968719};
        // O1 has 124 entries. R1 below holds most of the same ids, but it inserts 16843189 and
        // 16843190 after 16843072 and leaves out others such as 2130969203. A shared id therefore
        // moves: 16843551 is O1[13] but R1[15].
        O1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968627, 2130968630,
                2130968665, 2130968666, 2130968667, 2130968739, 2130968857, 2130968858, 2130968949, 2130969045,
                2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
                2130969054, 2130969055, 2130969056, 2130969057, 2130969059, 2130969060, 2130969061, 2130969062,
                2130969063, 2130969083, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
                2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
                2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
                2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214,
                2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222,
                2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230,
                2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239,
                2130969240, 2130969244, 2130969257, 2130969398, 2130969399, 2130969441, 2130969448, 2130969453,
                2130969465, 2130969466, 2130969467, 2130969757, 2130969759, 2130969761, 2130969779};
        P1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
                16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
                16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968665, 2130968666, 2130968667,
                2130968739, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968854, 2130968857,
                2130968858, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051,
                2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969059, 2130969060,
                2130969061, 2130969062, 2130969063, 2130969083, 2130969176, 2130969185, 2130969186, 2130969187,
                2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195,
                2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203,
                2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
                2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
                2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227,
                2130969228, 2130969229, 2130969230, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
                2130969237, 2130969238, 2130969239, 2130969240, 2130969244, 2130969252, 2130969257};
        Q1 = new int[]{2130968860, 2130969452};
        R1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968627, 2130968630, 2130968665, 2130968666, 2130968667, 2130968739, 2130968853, 2130968857,
                2130968858, 2130968933, 2130968949, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049,
                2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057,
                2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969083, 2130969185, 2130969186,
                2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
                2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
                2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
                2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
                2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228,
                2130969229, 2130969230, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
                2130969238, 2130969239, 2130969240, 2130969244, 2130969257, 2130969398, 2130969399, 2130969441,
                2130969448, 2130969453, 2130969467, 2130969759, 2130969761};
        S1 = new int[]{2130969168, 2130969572};
        T1 = new int[]{16842931, 2130969179, 2130969180, 2130969182, 2130969231, 2130969242, 2130969243};
        U1 = new int[]{2130968637, 2130968900, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968913,
                2130968917, 2130968918, 2130969346};
        V1 = new int[]{2130968635, 2130968636, 2130968664, 2130968808, 2130968954, 2130969080, 2130969544, 2130969695};
        // W1 holds one id, 2130968969, at index 0. The same id is a[12], k[3], H[2] and X1[1], so
        // an index only keeps its meaning within the array it was taken for.
        W1 = new int[]{2130968969};
        X1 = new int[]{2130968799, 2130968969, 2130969007, 2130969008, 2130969093, 2130969524, 2130969528};
        Y1 = new int[]{2130968668, 2130968669};
        b2 = new int[]{16842766, 2130968656, 2130968657, 2130968683, 2130968969, 2130968985, 2130969022, 2130969023,
                2130969093, 2130969105, 2130969338, 2130969462, 2130969487, 2130969507, 2130969515, 2130969524,
                2130969768};
        // c2 has one entry, and its id is also Y1[0]. Y1 adds 2130968669 at index 1.
        c2 = new int[]{2130968668};
        e2 = new int[]{2130969158, 2130969263};
        f2 = new int[]{2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072};
        g2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969064, 2130969073, 2130969074, 2130969075,
                2130969766};
        h2 = new int[]{16843017, 16843264, 2130969078};
        l2 = new int[]{16842755, 16842960, 16842961};
        // m2 is l2 without its middle value 16842960, so 16842961 is l2[2] but m2[1].
        m2 = new int[]{16842755, 16842961};
        n2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        o2 = new int[]{16843173, 16844052};
        p2 = new int[]{2130968626, 2130968680, 2130968702, 2130968876, 2130968897, 2130969120, 2130969121, 2130969122,
                2130969123, 2130969424, 2130969489, 2130969490, 2130969491, 2130969781};
        q2 = new int[]{2130969285, 2130969286, 2130969287, 2130969426, 2130969428, 2130969429, 2130969432};
        r2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130968899, 2130969079, 2130969398, 2130969400, 2130969757, 2130969759,
                2130969761};
        s2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968899, 2130969079, 2130969398, 2130969400, 2130969759, 2130969761, 2130969783,
                2130969784, 2130969785, 2130969786, 2130969787};
        t2 = new int[]{2130968899, 2130968949, 2130969079, 2130969166, 2130969400, 2130969441, 2130969443, 2130969444,
                2130969445, 2130969446, 2130969538, 2130969759};
        // s2 and u2 both have 21 entries and share their first 16 ids, at indexes 0 to 15. After
        // that, u2 adds 2130969782 and leaves out 2130969787, so 2130969783 is s2[16] but u2[17].
        u2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968899, 2130969079, 2130969398, 2130969400, 2130969759, 2130969761, 2130969782,
                2130969783, 2130969784, 2130969785, 2130969786};
        v2 = new int[]{2130969079, 2130969400, 2130969401, 2130969402, 2130969416, 2130969418, 2130969419, 2130969763,
                2130969764, 2130969765, 2130969776, 2130969777, 2130969778};
        w2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130968665, 2130968666, 2130968667, 2130968739, 2130968857, 2130968858, 2130969083, 2130969185,
                2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193,
                2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201,
                2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
                2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217,
                2130969218, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226,
                2130969227, 2130969228, 2130969229, 2130969230, 2130969232, 2130969233, 2130969234, 2130969235,
                2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969244, 2130969257, 2130969337,
                2130969341, 2130969347, 2130969351};
        x2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968938, 2130968943, 2130969342, 2130969523};
        y2 = new int[]{16842931, 16842996, 16842997, 16843137};
        z2 = new int[]{2130969124, 2130969128};
        A2 = new int[]{16843436, 16843437};
        B2 = new int[]{2130968649, 2130968650, 2130968651, 2130968652};
        C2 = new int[]{2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293};
        D2 = new int[]{16843296, 16843916, 2130969531, 2130969532, 2130969533, 2130969534};
        K2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656, 2130968657, 2130968885,
                2130968969, 2130969106, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969487,
                2130969507, 2130969515, 2130969575, 2130969576, 2130969732};
        f3 = new int[]{16842766, 2130968744, 2130969504, 2130969537};
        // k3 ends with 2130969800. Every literal must fit a 32-bit int, whose maximum is
        // 2147483647, so values in this range leave about 16.5 million of headroom, and a literal
        // past that maximum would not compile.
        k3 = new int[]{16843277, 2130968922, 2130968923, 2130968924, 2130968925, 2130969413, 2130969472, 2130969798,
                2130969799, 2130969800};
        t3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969139, 2130969151, 2130969152, 2130969159,
                2130969160, 2130969164};
        E3 = new int[]{16843237, 2130968723, 2130968746, 2130968748, 2130968749, 2130968750, 2130968751, 2130969487,
                2130969507, 2130969515, 2130969566, 2130969575, 2130969576};
        F3 = new int[]{16843015, 2130968708, 2130968710, 2130968712, 2130968713, 2130968718, 2130968738, 2130968753,
                2130968986, 2130968993, 2130969770};
        Q3 = new int[]{2130969567, 2130969568};
        R3 = new int[]{2130968939, 2130968941, 2130968942, 2130968944, 2130969174};
        S3 = new int[]{2130968718, 2130969770};
        // V3's two ids, 2130969507 and 2130969515, also appear next to each other in J, l0, b2,
        // K2, E3, A4, J5, K5, S5 and C6, at positions that vary from array to array.
        V3 = new int[]{2130969507, 2130969515};
        Y3 = new int[]{2130969698, 2130969699, 2130969700, 2130969750, 2130969751, 2130969752};
        Z3 = new int[]{16843958, 16844159, 2130969262};
        // d4 matches Z3 except at index 0, where it has 16842804 instead of 16843958, so indexes 1
        // and 2 hold the same ids in both.
        d4 = new int[]{16842804, 16844159, 2130969262};
        h4 = new int[]{2130968787, 2130969167};
        i4 = new int[]{2130969281, 2130969283, 2130969407, 2130969584, 2130969718};
        o4 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        p4 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968625, 2130968861,
                2130969112, 2130969113, 2130969415, 2130969521, 2130969740};
        q4 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969461, 2130969577};
        r4 = new int[]{2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357};
        s4 = new int[]{2130968627, 2130968630, 2130968949, 2130969397, 2130969399, 2130969441, 2130969465, 2130969466,
                2130969467, 2130969759};
        t4 = new int[]{2130969417, 2130969420};
        u4 = new int[]{2130968633, 2130968898, 2130969176, 2130969358, 2130969398, 2130969525};
        v4 = new int[]{2130968926, 2130969177};
        w4 = new int[]{2130969626, 2130969627, 2130969628};
        x4 = new int[]{16843093, 16843097, 16843173, 2130969284, 2130969507};
        y4 = new int[]{2130968656, 2130968969, 2130969137, 2130969138, 2130969143, 2130969144, 2130969148, 2130969149,
                2130969150, 2130969162, 2130969163, 2130969164, 2130969172, 2130969343};
        z4 = new int[]{2130969086, 2130969146, 2130969345, 2130969426, 2130969432};
        A4 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968686, 2130968941, 2130968942, 2130968960,
                2130968969, 2130969086, 2130969138, 2130969140, 2130969142, 2130969143, 2130969144, 2130969145,
                2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
                2130969161, 2130969164, 2130969165, 2130969343, 2130969507, 2130969515, 2130969578, 2130969579,
                2130969580, 2130969581, 2130969741};
        i5 = new int[]{2130968784, 2130969625};
        j5 = new int[]{2130968638, 2130968946, 2130968947, 2130968948, 2130969261, 2130969333, 2130969340, 2130969403,
                2130969411, 2130969422, 2130969488, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552,
                2130969742, 2130969743, 2130969744};
        k5 = new int[]{16843126, 16843465, 2130969423};
        l5 = new int[]{2130969563};
        m5 = new int[]{16842972, 16843551, 2130969219, 2130969398, 2130969779};
        n5 = new int[]{2130969316};
        p5 = new int[]{2130969349, 2130969771};
        q5 = new int[]{2130969425, 2130969431};
        r5 = new int[]{16842948, 16842987, 16842993, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028,
                2130969178, 2130969486, 2130969543, 2130969554};
        s5 = new int[]{2130969132};
        u5 = new int[]{2130968675};
        w5 = new int[]{16842804, 16843087, 16843088, 2130968927, 2130968929, 2130968969, 2130969077, 2130969094,
                2130969407, 2130969575, 2130969576, 2130969716};
        x5 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968628, 2130968629,
                2130968640, 2130968789, 2130968851, 2130968928, 2130969082, 2130969086, 2130969094, 2130969114,
                2130969175, 2130969468, 2130969469, 2130969497, 2130969498, 2130969499, 2130969582, 2130969591,
                2130969769, 2130969780};
        y5 = new int[]{2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968886, 2130968887, 2130968888,
                2130968889, 2130968890};
        J5 = new int[]{2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969507,
                2130969515, 2130969575, 2130969576};
        K5 = new int[]{16843039, 16843040, 16843840, 2130968656, 2130968670, 2130968879, 2130969507, 2130969515};
        Q5 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969084, 2130969085, 2130969170, 2130969171,
                2130969350, 2130969696, 2130969697, 2130969701, 2130969702, 2130969703, 2130969707, 2130969708,
                2130969709, 2130969713, 2130969746, 2130969747, 2130969748, 2130969753};
        R5 = new int[]{2130969540, 2130969541, 2130969542};
        S5 = new int[]{16843039, 2130968612, 2130968631, 2130968653, 2130968656, 2130968657, 2130968969, 2130969334,
                2130969507, 2130969515};
        d6 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969456};
        e6 = new int[]{16842960, 2130968859};
        f6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // g6's single id, 16843161, is i[1] and j[0], so the same id takes three different
        // positions across these arrays.
        g6 = new int[]{16843161};
        h6 = new int[]{2130968930};
        i6 = new int[]{16843044, 16843045, 16843074, 2130969526, 2130969547, 2130969592, 2130969593, 2130969595,
                2130969704, 2130969705, 2130969706, 2130969745, 2130969755, 2130969756};
        // j6's only id, 2130969770, is also S3[1] and the last entry of F3, at index 10.
        j6 = new int[]{2130969770};
        k6 = new int[]{16842754, 16842994, 16843087};
        l6 = new int[]{2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603,
                2130969604, 2130969605, 2130969606, 2130969607, 2130969608, 2130969609, 2130969610, 2130969611,
                2130969612, 2130969613, 2130969614, 2130969615, 2130969616, 2130969617, 2130969619, 2130969620,
                2130969622, 2130969623, 2130969624};
        m6 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969065, 2130969074, 2130969629, 2130969684};
        A6 = new int[]{2130969679};
        // C6 has 72 entries, indexes 0 to 71. Its first seven values come from the smaller range,
        // so its first larger id, 2130968691, is C6[7].
        C6 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968691, 2130968692,
                2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700,
                2130968701, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968975,
                2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968987,
                2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968994, 2130968995, 2130968998,
                2130969088, 2130969089, 2130969090, 2130969091, 2130969097, 2130969098, 2130969099, 2130969100,
                2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969449, 2130969450, 2130969451,
                2130969458, 2130969459, 2130969460, 2130969507, 2130969515, 2130969556, 2130969557, 2130969558,
                2130969559, 2130969560, 2130969561, 2130969562, 2130969588, 2130969589, 2130969590};
        V7 = new int[]{16842804, 2130968983, 2130968984};
        // Z7 repeats a[3] through a[8] (2130968862 to 2130968867) as Z7[5] through Z7[10], two
        // places later than in a.
        Z7 = new int[]{16842927, 16843072, 2130968709, 2130968797, 2130968798, 2130968862, 2130968863, 2130968864,
                2130968865, 2130968866, 2130968867, 2130969280, 2130969282, 2130969335, 2130969343, 2130969405,
                2130969406, 2130969456, 2130969583, 2130969585, 2130969586, 2130969717, 2130969721, 2130969722,
                2130969723, 2130969724, 2130969725, 2130969726, 2130969728, 2130969729};
        a8 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968656};
        // b8 has 12 entries. Its first eleven match r2 shifted by one, so b8[n] equals r2[n + 1]
        // for n from 0 to 10, and only its last entry, 2130969757, sits at b8[11].
        b8 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130969757};
        c8 = new int[]{16842960, 2130968646, 2130968855, 2130968856, 2130968964, 2130969177, 2130969395, 2130969441,
                2130969555, 2130969758, 2130969760};
        d8 = new int[]{2130968859, 2130969481, 2130969482, 2130969483, 2130969484};
        e8 = new int[]{16842752, 16842970, 2130969427, 2130969430, 2130969694};
        f8 = new int[]{16842964, 2130968656, 2130968657};
        // g8's only id, 16842948, is at index 0 of O1, P1, R1, w2 and r5, but at index 1 of x2.
        g8 = new int[]{16842948};
        // h8 has three entries. Its first id, 16842960, is also index 0 of i, e6 and c8, but index
        // 1 of l2.
        h8 = new int[]{16842960, 16842994, 16842995};
    }
}
