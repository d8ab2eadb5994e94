// Stand-in for the UT analytics SDK (not served): the type of the crash listener an app may give.
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
