/*
 * Immutable record of one permission's outcome: its name, whether it was granted, and whether the
 * system advises showing a rationale. Equality and hashing use all three fields, so two results
 * match only when every field matches.
 */
package com.weltezo.android.manager.rxpermission;

public class Permission
{

    public final String name;

    public final boolean granted;

    public final boolean showRationale;

    public Permission(String name, boolean granted, boolean showRationale)
    {
        this.name = name;
        this.granted = granted;
        this.showRationale = showRationale;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        if (granted != that.granted) return false;
        if (showRationale != that.showRationale) return false;

        return name.equals(that.name);
    }

    @Override
    public int hashCode()
    {
        // Combines the fields with the usual 31 multiplier, each flag adding 1 when true or 0 when
        // false, so equal objects always hash alike.
        int result = name.hashCode();
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (showRationale ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {

        return "Permission{" +
                "name='" + name + '\'' +
                ", granted=" + granted +
                ", shouldShowRequestPermissionRationale=" + showRationale +
                '}';
    }
}
