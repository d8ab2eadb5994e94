// Stand-in for the China Telecom one-tap login SDK (not served): its pre-login callback type
// (held as a field only).
package cn.com.chinatelecom.gateway.lib;

public interface PreCodeListener {
}
