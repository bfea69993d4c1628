/*
 * Declares an empty public final class with no members or behavior.
 */
package dorvedex.java_conf.gr.jp.flashcard;

public final class ReservedHolder {}
