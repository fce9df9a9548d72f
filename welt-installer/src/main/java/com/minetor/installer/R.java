package com.minetor.installer;

public final class R {
    public static final class attr { }
    public static final class drawable { public static final int ic_installer=2130837506, flag_russia=2130837505, flag_kazakhstan=2130837504; }
    public static final class style { public static final int AppTheme=2130903040; }
}
