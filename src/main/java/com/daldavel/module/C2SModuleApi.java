/*
 * Names the asynchronous operations whose ordinals index the completion-handler queues; MAX only
 * gives the count.
 */
package com.daldavel.module;

public enum C2SModuleApi
{
	SocialInitialize,
	SocialShow,

	SnsSession,
	SnsLogin,
	SnsLogout,
	SnsUnregister,
	SnsUser,
	SnsFriends,
	SnsMessage,
	SnsPost,
	SnsShow,

	InappPrepare,
	InappRestore,
	InappPurchase,
	InappFinish,
	InappDescription,

	PushRegister,
	PushUnregister,
	PushDescription,

	PromotionShow,
	
	MAX,
}
