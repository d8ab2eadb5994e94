// Stand-in for the UT analytics SDK (not served): how its uploads are authenticated.
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
}
