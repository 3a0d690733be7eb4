/*
 * Declares three non-final static int ids named as view tags; the private constructor prevents
 * instances.
 */
package androidx.fragment;

public final class R$id {
    public static int fragment_container_view_tag = 0x7f080086;
    public static int special_effects_controller_view_tag = 0x7f0800fc;
    public static int visible_removing_fragment_view_tag = 0x7f08013d;

    private R$id() {
    }
}
