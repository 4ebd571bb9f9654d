/*
 * Stand-in PKCS#11 middleware: a library that hands every call on to Debian's SoftHSM2, built twice:
 *  - the smart card's middleware (by stubs/card/start.sh, at the Linux library path CSPs.xml gives for the
 *    card). Its C_Finalize closes the sessions and leaves SoftHSM2 initialized: the JDK's PKCS#11 layer, on
 *    which the served iaik wrapper runs, calls C_Initialize only once per library and process, so the
 *    finalize and reload of Cards.getInfo() would otherwise find the library uninitialized.
 *  - with -DNFAST, the nCipher HSM's libcknfast.so (by stubs/nfast/start.sh). Its token is module-protected:
 *    it reports that no login is required, and the library logs in itself with the PIN setting NFAST_PIN
 *    (default 1234) when a session opens. It keeps its tokens apart, with its own SoftHSM2 configuration,
 *    the setting NFAST_CONF (default /opt/nfast/softhsm2.conf).
 * Nothing else changes in what SoftHSM2 answers.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST_PTR softhsm;
static CK_FUNCTION_LIST shim;

#ifdef NFAST
static CK_RV shim_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
	CK_RV rv = softhsm->C_GetTokenInfo(slot, info);
	if (rv == CKR_OK)
		info->flags &= ~CKF_LOGIN_REQUIRED;
	return rv;
}

static CK_RV shim_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, CK_VOID_PTR application, CK_NOTIFY notify,
                              CK_SESSION_HANDLE_PTR session)
{
	const char *pin = getenv("NFAST_PIN") ? getenv("NFAST_PIN") : "1234";
	CK_RV rv = softhsm->C_OpenSession(slot, flags, application, notify, session);
	if (rv == CKR_OK) {
		CK_RV login = softhsm->C_Login(*session, CKU_USER, (CK_UTF8CHAR_PTR) pin, strlen(pin));
		if (login != CKR_OK && login != CKR_USER_ALREADY_LOGGED_IN) {
			softhsm->C_CloseSession(*session);
			return login;
		}
	}
	return rv;
}
#else
static CK_RV shim_Finalize(CK_VOID_PTR reserved)
{
	CK_SLOT_ID slots[64];
	CK_ULONG count = 64;
	CK_RV rv = softhsm->C_GetSlotList(CK_FALSE, slots, &count);
	for (CK_ULONG i = 0; rv == CKR_OK && i < count; i++)
		softhsm->C_CloseAllSessions(slots[i]);
	return rv;
}
#endif

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	if (softhsm == NULL) {
#ifdef NFAST
		setenv("SOFTHSM2_CONF", getenv("NFAST_CONF") ? getenv("NFAST_CONF") : "/opt/nfast/softhsm2.conf", 1);
#endif
		void *library = dlopen(SOFTHSM, RTLD_NOW);
		CK_C_GetFunctionList get = library ? (CK_C_GetFunctionList) dlsym(library, "C_GetFunctionList") : NULL;
		if (get == NULL || get(&softhsm) != CKR_OK)
			return CKR_GENERAL_ERROR;
		shim = *softhsm;
#ifdef NFAST
		shim.C_GetTokenInfo = shim_GetTokenInfo;
		shim.C_OpenSession = shim_OpenSession;
#else
		shim.C_Finalize = shim_Finalize;
#endif
	}
	*list = &shim;
	return CKR_OK;
}
