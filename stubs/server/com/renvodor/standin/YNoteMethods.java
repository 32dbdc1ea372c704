/*
 * Backend stand-in (see Backend): the cloud server's YNote methods and YNote's sign-in service (YNoteOAuth,
 * under /ynote/). ynote.bind links the YNote user of an access token to the logged-in account;
 * ynote.login signs in the account that the token's YNote user is linked to.
 */
package com.renvodor.standin;

import com.renvodor.standin.Backend.User;

public class YNoteMethods {

	static void install(final Backend backend) {
		final YNoteOAuth oauth = new YNoteOAuth();
		backend.route("/ynote/", oauth);

		backend.add("ynote.login", (user, p) -> {
			String ynoteId = ynoteUser(oauth, p);
			for (User found : backend.mUsers.values()) {
				if (ynoteId.equals(found.mData.get("YNoteID"))) {
					found.mData.put("gexinID", p.length > 2 ? p[2] : "");
					return AccountMethods.session(backend, found);
				}
			}
			throw Backend.fault(404, "该有道云笔记帐号尚未绑定，请用手机号登录后在个人中心绑定");
		});
		backend.add("ynote.bind", (user, p) -> {
			if (user == null) {
				throw Backend.fault(401, "请先登录");
			}
			String ynoteId = ynoteUser(oauth, p);
			user.mData.put("YNoteID", ynoteId);
			return ynoteId;
		});
	}

	private static String ynoteUser(YNoteOAuth oauth, Object[] p) throws org.apache.xmlrpc.XmlRpcException {
		String ynoteId = oauth.user(String.valueOf(p[0]), String.valueOf(p[1]));
		if (ynoteId == null) {
			throw Backend.fault(401, "有道云笔记授权无效");
		}
		return ynoteId;
	}
}
