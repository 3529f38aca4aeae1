/*
 * Stand-in for q.rorbin.badgeview.Badge of the BadgeView library (q.rorbin:badgeview), which Maven
 * Central does not serve. Own code with only the members the app calls.
 */
package q.rorbin.badgeview;

/**
 * A number badge bound to a target view. Each setter returns the badge, so calls chain.
 */
public interface Badge {
    /** 0 hides the badge, a negative number shows a plain dot, above 99 shows "99+". */
    Badge setBadgeNumber(int badgeNumber);

    Badge setBadgeBackgroundColor(int color);

    /** A Gravity value, e.g. Gravity.END | Gravity.TOP, inside the target's bounds. */
    Badge setBadgeGravity(int gravity);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setGravityOffset(float offset, boolean isDpValue);
}
