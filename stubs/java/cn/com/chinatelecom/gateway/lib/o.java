// Stand-in for the China Telecom one-tap login SDK (not served): its gateway client type, under
// the short name the code uses (held as a field only).
package cn.com.chinatelecom.gateway.lib;

public class o {
}
