/*
 * Stand-in for the TalkingData game analytics SDK, which no package registry serves. It keeps
 * only the members the plugins call and writes each call with its arguments to android.util.Log
 * under the tag "TalkingData", so that a run shows what the game reported.
 */
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType {
		ANONYMOUS, REGISTERED, SINA_WEIBO, QQ_WEIBO, QQ, ND91,
		TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9, TYPE10
	}

	public enum Gender {
		MALE, FEMALE, UNKNOW
	}

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.log("setAccount", accountId);
		return new TDGAAccount(accountId);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.log(accountId + ".setAccountType", type);
	}

	public void setAccountName(String name) {
		TalkingDataGA.log(accountId + ".setAccountName", name);
	}

	public void setLevel(int level) {
		TalkingDataGA.log(accountId + ".setLevel", level);
	}

	public void setGender(Gender gender) {
		TalkingDataGA.log(accountId + ".setGender", gender);
	}

	public void setAge(int age) {
		TalkingDataGA.log(accountId + ".setAge", age);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.log(accountId + ".setGameServer", gameServer);
	}
}
