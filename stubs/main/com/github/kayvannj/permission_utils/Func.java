// Stand-in for com.github.kayvannj.permission_utils.Func (permission-utils library, not served by any registry);
// a small working replacement: the callback run by PermissionUtil.
package com.github.kayvannj.permission_utils;

public abstract class Func {
	protected abstract void call();
}
