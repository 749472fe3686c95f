/*
 * Lists the screens the pager can show; each constant pairs a full and a short title string
 * resource and a menu resource with a factory that builds its Fragment from a Bundle and a test
 * that recognises an existing Fragment of its class. LimitingPagerAdapter uses isType to match
 * restored fragments back to constants and getInstance to build missing ones. It also uses the
 * ordinal as the page id, so reordering the constants changes those ids.
 */
package com.obvovan.ptouch.labellink;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obvovan.ptouch.labellink.help.HTMLFragment;
import com.obvovan.ptouch.labellink.help.InfoFragment;
import com.obvovan.ptouch.labellink.printer.PrinterSetupFragment;
import com.obvovan.ptouch.labellink.remote.LoginFragment;
import com.obvovan.ptouch.labellink.remote.OrgListFragment;
import com.obvovan.ptouch.labellink.remote.ProjectListFragment;
import com.obvovan.ptouch.labellink.remote.ProjectOptionsFragment;
import com.obvovan.ptouch.labellink.senddb.PreviewFragment;
import com.obvovan.ptouch.labellink.senddb.ProjectDirectoryFragment;
import com.obvovan.ptouch.labellink.senddb.SendDatabaseFragment;

public enum Fragments {
    /**
     * Uses the three-argument constructor, so hasLocalMenu is false; every constant except
     * DATABASES is built the same way.
     */
    OPERATIONS(R.string.TOPVIEW_TITLE, R.string.TOPVIEW_TITLE_SHORT, R.menu.operations_fragment_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return OperationsFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, OperationsFragment.class);
        }
    },
    INFORMATION(R.string.HELPTOPVIEW_TITLE, R.string.HELPTOPVIEW_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return InfoFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, InfoFragment.class);
        }
    },
    /**
     * Both the full and the short title point at the same EMPTY string resource.
     */
    HTML(R.string.EMPTY, R.string.EMPTY, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return HTMLFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, HTMLFragment.class);
        }
    },
    LOGIN(R.string.FLUKELOGINVIEW_TITLE, R.string.LOGINVIEW_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return LoginFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, LoginFragment.class);
        }
    },
    ORGANIZATIONS(R.string.FLUKEORGLISTVIEW_TITLE, R.string.ORGLISTVIEW_TITLE_SHORT, R.menu.sign_out_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return OrgListFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, OrgListFragment.class);
        }
    },
    PROJECTS(R.string.FLUKEPROJECTVIEW_TITLE, R.string.PROJECTVIEW_TITLE_SHORT, R.menu.sign_out_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return ProjectListFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, ProjectListFragment.class);
        }
    },
    PROJLISTOPTS(R.string.FLUKEPROJECTOPTIONS_TITLE, R.string.FLUKEPROJECTOPTIONS_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return ProjectOptionsFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, ProjectOptionsFragment.class);
        }
    },
    PROJECTDIR(R.string.PROJECTDIRECTORY_TITLE, R.string.PROJECTDIRECTORY_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return ProjectDirectoryFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, ProjectDirectoryFragment.class);
        }
    },
    /**
     * The only constant whose menu ID comes from a method call rather than a resource constant,
     * and the only one with hasLocalMenu true. The call runs once, when the enum class is
     * initialised.
     */
    DATABASES(R.string.SENDDATABASEVIEW_TITLE, R.string.SENDDATABASEVIEW_TITLE_SHORT, SendDatabaseFragment.menuID(), true) {
        @Override
        public Fragment getInstance(Bundle args) {
            return SendDatabaseFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, SendDatabaseFragment.class);
        }
    },
    PREVIEW(R.string.CSVPREVIEW_TITLE, R.string.CSVPREVIEW_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return PreviewFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, PreviewFragment.class);
        }
    },
    PRINTERSETUP(R.string.PRINTERSETUP_VIEW_TITLE, R.string.PRINTERSETUP_TITLE_SHORT, R.menu.blank_menu) {
        @Override
        public Fragment getInstance(Bundle args) {
            return PrinterSetupFragment.newInstance(args);
        }

        @Override
        public boolean isType(Fragment other) {
            return isType(other, PrinterSetupFragment.class);
        }
    },
    ;

    /**
     * Each constant forwards args to its fragment class's static newInstance factory; the adapter
     * calls this whenever it has no Fragment mapped for the type.
     */
    public abstract Fragment getInstance(Bundle args);

    /**
     * Each constant passes its own fragment class to the helper below, so subclasses of that class
     * also match.
     */
    public abstract boolean isType(Fragment other);

    private final int mFullTitleID;
    private final int mShortTitleID;
    private final int mMenuID;
    private final boolean mHasLocalMenu;

    /**
     * Delegates with hasLocalMenu set to false.
     */
    Fragments(int fullTitleID, int shortTitleID, int menuID) {
        this(fullTitleID, shortTitleID, menuID, false);
    }

    Fragments(int fullTitleID, int shortTitleID, int menuID, boolean hasLocalMenu) {
        mFullTitleID = fullTitleID;
        mShortTitleID = shortTitleID;
        mMenuID = menuID;
        mHasLocalMenu = hasLocalMenu;
    }

    protected boolean isType(Fragment f, Class<?> clazz) {
        // Class.isInstance already returns false for null, so the null test only makes that rule
        // explicit.
        return (f != null) && clazz.isInstance(f);
    }

    public int fullTitleID() {
        return mFullTitleID;
    }

    public int shortTitleID() {
        return mShortTitleID;
    }

    public int menuID() {
        return mMenuID;
    }

    /**
     * True only for DATABASES.
     */
    public boolean hasLocalMenu() {
        return mHasLocalMenu;
    }
}
