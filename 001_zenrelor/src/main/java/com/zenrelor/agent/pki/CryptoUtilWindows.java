/*
 * Moves certificates and private keys between Java and the Windows local-machine Personal ("My")
 * certificate store through JNA bindings to Crypt32. In one direction a key and chain are
 * serialized as PKCS12, imported with PFXImportCertStore into a temporary store, and each
 * certificate is added to the machine store. In the other direction the machine store is
 * enumerated, the chain of every certificate whose friendly name is a prefix of the alias is
 * copied into a memory store, and that store is exported as PFX and reloaded as a PKCS12 KeyStore.
 * A third lookup returns the key container name of the certificate whose friendly name equals the
 * alias, ignoring case. Each operation opens its own store handles, so no store state is shared
 * between calls.
 */
package com.zenrelor.agent.pki;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Only static helpers; nothing here keeps instance state, so every call talks to the native stores
 * directly.
 */
public class CryptoUtilWindows {


    @SuppressWarnings({"unused", "SpellCheckingInspection", "java:S101"})
    public interface Crypt32 extends Library {
        // Loaded once when the interface is initialized; Native.load throws UnsatisfiedLinkError
        // where Crypt32 cannot be found, so any first use of this class fails off Windows.
        Crypt32 INSTANCE = Native.load("Crypt32", Crypt32.class);

        // Flag values must match the native headers bit for bit; callers combine them with bitwise
        // OR, e.g. CRYPT_EXPORTABLE | CRYPT_MACHINE_KEYSET = 1 | 32 = 33.
        int CRYPT_EXPORTABLE = 1;
        int CRYPT_MACHINE_KEYSET = 32;
        int PKCS12_IMPORT_SILENT = 64;
        int PKCS12_ALWAYS_CNG_KSP = 512;
        int PKCS12_ALLOW_OVERWRITE_KEY = 16384;
        int CERT_STORE_PROV_SYSTEM_A = 9;
        // The wide-character system provider is the one used, which is why store names are passed
        // as WString.
        int CERT_STORE_PROV_SYSTEM_W = 10;
        // Passed as pvPara to CertOpenStore to select the Personal store of the chosen system
        // location.
        WString CERT_STORE_PROVIDER_PERSONAL = new WString("My");
        int CERT_KEY_PROV_INFO_PROP_ID = 2;
        int CERT_STORE_PROV_MEMORY = 2;
        int CERT_SYSTEM_STORE_LOCAL_MACHINE = 131072;
        int CERT_STORE_MAXIMUM_ALLOWED_FLAG = 4096;
        int CERT_STORE_ADD_REPLACE_EXISTING = 3;
        // With this disposition no check for an existing matching certificate is made, so repeated
        // imports of the same PFX add duplicates.
        int CERT_STORE_ADD_ALWAYS = 4;
        int CERT_FRIENDLY_NAME_PROP_ID = 11;
        int EXPORT_PRIVATE_KEYS = 4;

        // Returns null on failure; callers read Native.getLastError for the reason.
        Pointer PFXImportCertStore(CRYPT_DATA_BLOB pPFX, WString szPassword, int dwFlags);

        boolean PFXExportCertStoreEx(Pointer hStore, CRYPT_DATA_BLOB pPFX, WString szPassword, Pointer pvPara, int dwFlags);

        // The provider argument is a Pointer because system providers are integer constants passed
        // in pointer position, built with Pointer.createConstant.
        Pointer CertOpenStore(Pointer lpszStoreProvider, int dwEncodingType, Pointer hCryptProv, int dwFlags, WString pvPara);

        Pointer CertOpenSystemStoreW(Pointer hProv, WString szSubsystemProtocol);

        // Passing null for ppStoreContext means no handle to the added copy is returned, so
        // nothing extra needs freeing.
        boolean CertAddCertificateContextToStore(Pointer hCertStore, Pointer pCertContext, int dwAddDisposition, PointerByReference ppStoreContext);

        // Pass null to start, then the previously returned context to advance; the previous
        // context is released by this call and null marks the end.
        Pointer CertEnumCertificatesInStore(Pointer hCertStore, Pointer pPrevCertContext);

        // Used in two calls: first with pvData null so only the needed byte count is written to
        // pcbData, then with a buffer of that size.
        boolean  CertGetCertificateContextProperty(Pointer pCertContext, int dwPropId, Pointer pvData, IntByReference pcbData);

        boolean  CertGetCertificateChain(Pointer hChainEngine, Pointer pCertContext, Pointer pTime, Pointer hAdditionalStore, Structure pChainPara, int dwFlags, Pointer pvReserved, PointerByReference ppChainContext);

        void CertFreeCertificateChain(Pointer pChainContext);

        boolean  CertCloseStore(Pointer hCertStore, int dwFlags);

        // Length-plus-pointer buffer; the field order list fixes the native layout, so fields must
        // not be reordered.
        class CRYPT_DATA_BLOB extends Structure {
            public int cbData;
            public Pointer pbData;

            @Override
            protected List<String> getFieldOrder() {
                return List.of("cbData", "pbData");
            }
        }

        // Zero identifiers and a null array express no usage restriction for chain building.
        class CERT_ENHKEY_USAGE extends Structure {
            public int cUsageIdentifier;
            public Pointer rgpszUsageIdentifier;

            {
                cUsageIdentifier = 0;
                rgpszUsageIdentifier = Pointer.NULL;
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("cUsageIdentifier", "rgpszUsageIdentifier");
            }
        }

        class CERT_USAGE_MATCH extends Structure {
            public int dwType;
            public CERT_ENHKEY_USAGE Usage;

            {
                // Zero type together with the empty usage list asks for no particular usage match.
                dwType = 0;
                Usage = new CERT_ENHKEY_USAGE();
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("dwType", "Usage");
            }
        }

        // cbSize stays zero here and must be set to size() by the caller before the struct is
        // passed to CertGetCertificateChain.
        class CERT_CHAIN_PARA extends Structure {
            public int cbSize;
            public CERT_USAGE_MATCH RequestedUsage;
            public CERT_USAGE_MATCH RequestedIssuancePolicy;
            public int dwUrlRetrievalTimeout;
            /**
             * JNA maps Java boolean to a 4-byte native value by default, matching the native BOOL
             * width.
             */
            public boolean fCheckRevocationFreshnessTime;
            public int dwRevocationFreshnessTime;
            public Pointer pftCacheResync;
            public Pointer pStrongSignPara;
            public int dwStrongSignFlags;

            {
                RequestedUsage = new CERT_USAGE_MATCH();
                RequestedIssuancePolicy = new CERT_USAGE_MATCH();
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("cbSize", "RequestedUsage", "RequestedIssuancePolicy", "dwUrlRetrievalTimeout",
                        "fCheckRevocationFreshnessTime", "dwRevocationFreshnessTime", "pftCacheResync",
                        "pStrongSignPara", "dwStrongSignFlags");
            }
        }

        class CERT_TRUST_STATUS extends Structure {
            public int dwErrorStatus;
            public int dwInfoStatus;

            @Override
            protected List<String> getFieldOrder() {
                return List.of("dwErrorStatus", "dwInfoStatus");
            }
        }

        // Mapped over a chain context owned by native code; read() copies its fields into Java,
        // and rgpChain points to an array of cChain pointers to simple chains.
        class CERT_CHAIN_CONTEXT extends Structure {
            public int cbSize;
            public CERT_TRUST_STATUS TrustStatus;
            public int cChain;
            public Pointer rgpChain;
            public int cLowerQualityChainContext;
            public Pointer rgpLowerQualityChainContext;
            public boolean fHasRevocationFreshnessTime;
            public int dwRevocationFreshnessTime;
            public int dwCreateFlags;
            public long ChainId;

            public CERT_CHAIN_CONTEXT(Pointer pointer) {
                super(pointer);
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("cbSize", "TrustStatus", "cChain", "rgpChain", "cLowerQualityChainContext",
                        "rgpLowerQualityChainContext", "fHasRevocationFreshnessTime",
                        "dwRevocationFreshnessTime", "dwCreateFlags", "ChainId");
            }
        }

        // rgpElement points to an array of cElement pointers, each to one CERT_CHAIN_ELEMENT,
        // ordered from the end certificate toward the root.
        class CERT_SIMPLE_CHAIN extends Structure {
            public int cbSize;
            public CERT_TRUST_STATUS TrustStatus;
            public int cElement;
            public Pointer rgpElement;
            public Pointer pTrustListInfo;
            public boolean fHasRevocationFreshnessTime;
            public int dwRevocationFreshnessTime;

            public CERT_SIMPLE_CHAIN(Pointer pointer) {
                super(pointer);
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("cbSize", "TrustStatus", "cElement",
                        "rgpElement", "pTrustListInfo",
                        "fHasRevocationFreshnessTime", "dwRevocationFreshnessTime");
            }
        }

        class CERT_CHAIN_ELEMENT extends Structure {
            public int cbSize;
            public Pointer pCertContext;          // PCCERT_CONTEXT
            public CERT_TRUST_STATUS TrustStatus; // struct
            public Pointer pRevocationInfo;       // PCERT_REVOCATION_INFO
            public Pointer pIssuanceUsage;        // PCERT_ENHKEY_USAGE
            public Pointer pApplicationUsage;     // PCERT_ENHKEY_USAGE
            public Pointer pwszExtendedErrorInfo; // LPWSTR (may be null)

            public CERT_CHAIN_ELEMENT(Pointer pointer) {
                super(pointer);
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of(
                        "cbSize",
                        "pCertContext",
                        "TrustStatus",
                        "pRevocationInfo",
                        "pIssuanceUsage",
                        "pApplicationUsage",
                        "pwszExtendedErrorInfo"
                );
            }
        }


        // Mapped over the buffer filled by CertGetCertificateContextProperty; its string pointers
        // are only valid while that buffer is alive.
        class CRYPT_KEY_PROV_INFO extends Structure {
            public WTypes.LPWSTR pwszContainerName;  // 密钥容器名称
            public WTypes.LPWSTR pwszProvName;      // CSP 名称
            public int dwProvType;                   // CSP 类型
            public int dwFlags;                      // 密钥属性标志
            public int cProvParam;                   // CSP 参数数量
            public Pointer rgProvParam;              // CSP 参数队列

            public int dwKeySpec;                    // 关键密钥规格


            public CRYPT_KEY_PROV_INFO(Pointer pointer) {
                super(pointer);
            }

            @Override
            protected List<String> getFieldOrder() {
                return List.of("pwszContainerName", "pwszProvName", "dwProvType", "dwFlags", "cProvParam", "rgProvParam", "dwKeySpec");
            }
        }
    }

    /**
     * Unchecked so native failures propagate without changing method signatures.
     */
    public static class Crypt32Exception extends RuntimeException {
        public Crypt32Exception(String message) {
            super(message);
        }

        /**
         * The code is shown in hex, e.g. prefix "CertOpenStore" with code 5 gives "CertOpenStore
         * failed, GetLastError = 0x5".
         */
        public Crypt32Exception(String prefix, int errcode) {
            super(prefix + " failed, GetLastError = 0x" + Integer.toHexString(errcode));
        }
    }


    @SuppressWarnings("SpellCheckingInspection")
    public static void exportPrivateKeyAndCertificate(byte[] pfxData, char[] password) {
        // JNA Memory rejects a size of zero, so an empty pfxData array fails here with
        // IllegalArgumentException before any native call.
        Memory pfxMem = new Memory(pfxData.length);
        pfxMem.write(0, pfxData, 0, pfxData.length);
        Crypt32.CRYPT_DATA_BLOB blob = new Crypt32.CRYPT_DATA_BLOB();
        blob.cbData = pfxData.length;
        blob.pbData = pfxMem;
        // Pushes the Java field values into the struct's native memory so the call sees the length
        // and buffer pointer.
        blob.write();

        // The returned handle is a temporary store holding the decoded certificates; their keys
        // are imported as a side effect of this call.
        Pointer hPfxStore = Crypt32.INSTANCE.PFXImportCertStore(blob, new WString(new String(password)), Crypt32.CRYPT_EXPORTABLE | Crypt32.CRYPT_MACHINE_KEYSET | Crypt32.PKCS12_ALWAYS_CNG_KSP);
        if (hPfxStore == null) {
            throw new Crypt32Exception("PFXImportCertStore", Native.getLastError());
        }
        // Open local machine store
        Pointer hLocalMachineStore = Crypt32.INSTANCE.CertOpenStore(
                Pointer.createConstant(Crypt32.CERT_STORE_PROV_SYSTEM_W),
                0,
                Pointer.NULL,
                Crypt32.CERT_SYSTEM_STORE_LOCAL_MACHINE | Crypt32.CERT_STORE_MAXIMUM_ALLOWED_FLAG,
                Crypt32.CERT_STORE_PROVIDER_PERSONAL
        );
        if (hLocalMachineStore == null) {
            throw new Crypt32Exception("CertOpenStore", Native.getLastError());
        }
        // Enumerate certificates in the PFX blob and add to local machine store
        Pointer pCertCtx = Pointer.NULL;
        // Each returned context is fed back as the previous one, so the loop visits every
        // certificate of the PFX exactly once and ends on null.
        while ((pCertCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hPfxStore, pCertCtx)) != null) {
            if (!Crypt32.INSTANCE.CertAddCertificateContextToStore(hLocalMachineStore, pCertCtx, Crypt32.CERT_STORE_ADD_ALWAYS, null)) {
                throw new Crypt32Exception("CertAddCertificateContextToStore", Native.getLastError());
            }
        }
        // The temporary store is closed only after all certificates were added, since the
        // enumerated contexts belong to it.
        if (!Crypt32.INSTANCE.CertCloseStore(hPfxStore, 0)) {
            throw new Crypt32Exception("CertCloseStore", Native.getLastError());
        }
        if (!Crypt32.INSTANCE.CertCloseStore(hLocalMachineStore, 0)) {
            throw new Crypt32Exception("CertCloseStore", Native.getLastError());
        }
        // Free memory
        pfxMem.close();
    }

    /**
     * Wraps one key entry under alias into a fresh PKCS12 keystore, protecting both the entry and
     * the store with the same password so the byte overload can decode it with that password.
     */
    public static void exportPrivateKeyAndCertificate(String alias, PrivateKey key, X509Certificate[] certificates, char[] password) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Loading with null input initializes an empty keystore; setKeyEntry throws
        // KeyStoreException on an uninitialized one.
        keystore.load(null, null);
        keystore.setKeyEntry(alias, key, password, certificates);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            keystore.store(baos, password);
            baos.flush();
            exportPrivateKeyAndCertificate(baos.toByteArray(), password);
        }
    }

    /**
     * Uses a zero-length password for both building the PFX and importing it.
     */
    public static void exportPrivateKeyAndCertificate(String alias, PrivateKey key, X509Certificate[] certificates) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        exportPrivateKeyAndCertificate(alias, key, certificates, KEYSTORE_PASSWORD_EMPTY);
    }


    /**
     * Shared zero-length array; it is only read, never filled.
     */
    private static final char[] KEYSTORE_PASSWORD_EMPTY = new char[0];

    /**
     *
     * @param alias the certificate alias; certificates whose friendly name is a prefix of it are exported
     * @return PKS12格式的证书和密钥的二进制数据, or null if nothing was exported
     */
    private static byte[] importPrivateKeyAndCertificate0(String alias, char[] password) {
        // 打开本地计算机的 MY 系统证书库
        Pointer hLocalMachineStore = Crypt32.INSTANCE.CertOpenStore(
                Pointer.createConstant(Crypt32.CERT_STORE_PROV_SYSTEM_W),
                0,
                Pointer.NULL,
                Crypt32.CERT_SYSTEM_STORE_LOCAL_MACHINE | Crypt32.CERT_STORE_MAXIMUM_ALLOWED_FLAG,
                Crypt32.CERT_STORE_PROVIDER_PERSONAL);
        if (hLocalMachineStore == null) {
            int err = Native.getLastError();
            throw new RuntimeException("Operation failed, GetLastError = 0x" + Integer.toHexString(err));
        }
        Pointer memStoreProvider = Pointer.createConstant(Crypt32.CERT_STORE_PROV_MEMORY);
        // A memory store collects the selected chains so they can be exported together as one PFX.
        Pointer hMemStore = Crypt32.INSTANCE.CertOpenStore(memStoreProvider, 0, Pointer.NULL, 0, null);
        if (hMemStore == null || Pointer.nativeValue(hMemStore) == 0) {
            int err = Native.getLastError();
            throw new RuntimeException("Operation failed, GetLastError = 0x" + Integer.toHexString(err));
        }

        // 遍历本地机器证书库的证书
        Pointer pCertCtx = null;
        // Starting from null enumerates the machine store from its first certificate.
        while ((pCertCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hLocalMachineStore, pCertCtx)) != null) {
            // A fresh counter per certificate; the size query below writes the needed byte count
            // into it, and it stays 0 when the certificate has no friendly name.
            IntByReference size = new IntByReference(0);
            // 获取证书名称
            Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx,
                    Crypt32.CERT_FRIENDLY_NAME_PROP_ID,
                    null,
                    size);

            if (size.getValue() > 0) {
                Memory mem = new Memory(size.getValue());
                if (Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx,
                        Crypt32.CERT_FRIENDLY_NAME_PROP_ID,
                        mem,
                        size)) {
                    byte[] data = mem.getByteArray(0, size.getValue());
                    // The property is UTF-16LE with a terminating null character; trim() strips it
                    // because it removes every char up to space, e.g. 12 bytes decode to "Agent"
                    // plus a null character, trimmed to "Agent".
                    String name = new String(data, StandardCharsets.UTF_16LE).trim();
                    // Prefix match, case-sensitive: alias "agent-01" matches names "agent" and
                    // "agent-01", and an empty friendly name matches every alias; chains of all
                    // matching certificates are collected.
                    if (alias.startsWith(name)) {
                        // 匹配到目标证书
                        // 构建链参数
                        Crypt32.CERT_CHAIN_PARA chainPara = new Crypt32.CERT_CHAIN_PARA();
                        // The API checks cbSize against the struct size, so it is set from JNA's
                        // computed layout size.
                        chainPara.cbSize = chainPara.size();

                        PointerByReference ppChainCtx = new PointerByReference();
                        // Null engine and null time build the chain with the default engine at the
                        // current time, and the machine store is searched as an additional source
                        // of issuer certificates.
                        boolean ok = Crypt32.INSTANCE.CertGetCertificateChain(
                                Pointer.NULL,
                                pCertCtx,
                                Pointer.NULL,
                                hLocalMachineStore,
                                chainPara,
                                0,
                                Pointer.NULL,
                                ppChainCtx);

                        if (!ok) {
                            throw new Crypt32Exception("CertGetCertificateChain", Native.getLastError());
                        }

                        Pointer pChainCtx = ppChainCtx.getValue();
                        Crypt32.CERT_CHAIN_CONTEXT chainContext = new Crypt32.CERT_CHAIN_CONTEXT(pChainCtx);
                        chainContext.read();

                        // Only the first simple chain is used; getPointer(0) dereferences the
                        // first entry of the rgpChain array.
                        Crypt32.CERT_SIMPLE_CHAIN simpleChain = new Crypt32.CERT_SIMPLE_CHAIN(chainContext.rgpChain.getPointer(0));
                        simpleChain.read();

                        for (int i = 0; i < simpleChain.cElement; i++) {
                            // Entries are pointer-sized, e.g. element 2 on a 64-bit JVM is read at
                            // byte offset 16.
                            Pointer pElemPtr = simpleChain.rgpElement.getPointer((long) i * Native.POINTER_SIZE);
                            Crypt32.CERT_CHAIN_ELEMENT element = new Crypt32.CERT_CHAIN_ELEMENT(pElemPtr);
                            element.read();
                            Pointer ctx = element.pCertContext;
                            // Each chain certificate, the matched one included, is copied into the
                            // memory store; one with a duplicate entry is added again because of
                            // ADD_ALWAYS.
                            if (!Crypt32.INSTANCE.CertAddCertificateContextToStore(hMemStore, ctx, Crypt32.CERT_STORE_ADD_ALWAYS, null)) {
                                throw new RuntimeException("Operation failed, error=" + Native.getLastError());
                            }
                        }
                    }
                }
            }
        }


        // A null buffer makes the first export call only report the required size in cbData, which
        // JNA reads back into the struct after the call.
        Crypt32.CRYPT_DATA_BLOB sizeBlob = new Crypt32.CRYPT_DATA_BLOB();
        sizeBlob.cbData = 0;
        sizeBlob.pbData = Pointer.NULL;

        // First call to find out needed size
        if (!Crypt32.INSTANCE.PFXExportCertStoreEx(
                hMemStore,
                sizeBlob,
                new WString(new String(password)),
                Pointer.NULL,
                Crypt32.EXPORT_PRIVATE_KEYS)) {
            int err = Native.getLastError();
            throw new RuntimeException("Operation failed, GetLastError=" + err);
        }

        // A non-positive size turns into a null result, which the public import method passes on
        // as null.
        int needed = sizeBlob.cbData;
        if (needed <= 0) {
            return null;
        } else {
            // A fresh blob with a buffer of exactly the reported size; the second call fills it
            // and sets cbData to the length actually written.
            sizeBlob = new Crypt32.CRYPT_DATA_BLOB();
            sizeBlob.cbData = needed;
            sizeBlob.pbData = new Memory(needed);
            // Second call to actually export
            if (!Crypt32.INSTANCE.PFXExportCertStoreEx(
                    hMemStore,
                    sizeBlob,
                    new WString(new String(password)),
                    Pointer.NULL,
                    Crypt32.EXPORT_PRIVATE_KEYS)) {
                int err = Native.getLastError();
                throw new RuntimeException("Operation failed, GetLastError=" + err);
            }

            // Both stores are closed only after the export, because the memory store's
            // certificates were copied from chains over the machine store.
            if (!Crypt32.INSTANCE.CertCloseStore(hMemStore, 0)) {
                int err = Native.getLastError();
                throw new RuntimeException("Operation failed, GetLastError = 0x" + Integer.toHexString(err));
            }
            if (!Crypt32.INSTANCE.CertCloseStore(hLocalMachineStore, 0)) {
                int err = Native.getLastError();
                throw new RuntimeException("Operation failed, GetLastError = 0x" + Integer.toHexString(err));
            }
            // Copies exactly cbData bytes so any unused tail of the buffer is not returned.
            return sizeBlob.pbData.getByteArray(0, sizeBlob.cbData);
        }
    }


    /**
     *
     * @param alias the certificate alias, matched against certificate friendly names
     * @param password The password protected for the keystore
     * @return a {@link KeyStore} with private key and certificates chain (keystore type: PKCS12), or null if not found
     */
    public static KeyStore importPrivateKeyAndCertificate(String alias, char[] password) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Null here means the export reported no data, not that decoding failed.
        byte[] bytes = importPrivateKeyAndCertificate0(alias, password);
        if (bytes == null) {
            return null;
        }
        KeyStore target = KeyStore.getInstance("PKCS12");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            // The same password protected the exported PFX, so it decodes it; a mismatch makes
            // load throw IOException.
            target.load(bais, password);
        }
        return target;
    }

    /**
     * Uses a zero-length password for the intermediate PFX.
     */
    public static KeyStore importPrivateKeyAndCertificate(String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        return importPrivateKeyAndCertificate(alias, KEYSTORE_PASSWORD_EMPTY);
    }


    /**
     * Returns the key container name of the first certificate whose trimmed friendly name equals
     * alias ignoring case and that has key provider info, or null if none does.
     */
    public static String getPrivateKeyContainerName(String alias) {
        Pointer hLocalMachineStore = Crypt32.INSTANCE.CertOpenStore(
                Pointer.createConstant(Crypt32.CERT_STORE_PROV_SYSTEM_W),
                0,
                Pointer.NULL,
                Crypt32.CERT_SYSTEM_STORE_LOCAL_MACHINE | Crypt32.CERT_STORE_MAXIMUM_ALLOWED_FLAG,
                Crypt32.CERT_STORE_PROVIDER_PERSONAL);
        if (hLocalMachineStore == null) {
            throw new Crypt32Exception("CertOpenStore", Native.getLastError());
        }
        // The try ensures the store handle is closed on every exit, including the early return and
        // any thrown exception.
        try {
            Pointer pCertCtx = null;
            while ((pCertCtx = Crypt32.INSTANCE.CertEnumCertificatesInStore(hLocalMachineStore, pCertCtx)) != null) {
                IntByReference size = new IntByReference(0);
                Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx, Crypt32.CERT_FRIENDLY_NAME_PROP_ID, null, size);
                if (size.getValue() > 0) {
                    Memory mem = new Memory(size.getValue());
                    if (Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx, Crypt32.CERT_FRIENDLY_NAME_PROP_ID, mem, size)) {
                        byte[] data;
                        try {
                            data = mem.getByteArray(0, size.getValue());
                        } finally {
                            // The name buffer is freed as soon as its bytes are copied, since the
                            // loop may allocate one per certificate.
                            mem.close();
                        }
                        String friendlyName = new String(data, StandardCharsets.UTF_16LE);
                        if (alias.equalsIgnoreCase(friendlyName.trim())) {
                            // Reset so the next query only asks for the size of the key provider
                            // info.
                            size.setValue(0);
                            // A certificate without key provider info makes this return false, and
                            // enumeration simply moves on to the next certificate.
                            if (Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx, Crypt32.CERT_KEY_PROV_INFO_PROP_ID, null, size)) {

                                mem = new Memory(size.getValue());
                                if (!Crypt32.INSTANCE.CertGetCertificateContextProperty(pCertCtx, Crypt32.CERT_KEY_PROV_INFO_PROP_ID, mem, size)) {
                                    throw new Crypt32Exception("CertGetCertificateContextProperty", Native.getLastError());
                                }
                                // The struct is read directly from the filled buffer, whose
                                // strings may live inside that same buffer.
                                Crypt32.CRYPT_KEY_PROV_INFO info = new Crypt32.CRYPT_KEY_PROV_INFO(mem);
                                info.read();
                                try {
                                    // The null-terminated container name is read before the
                                    // finally block frees the buffer its pointer may refer to.
                                    return info.pwszContainerName.getPointer().getWideString(0);
                                } finally {
                                    mem.close();
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The close result is ignored here, so a failed close never hides the return value or
            // an earlier exception.
            Crypt32.INSTANCE.CertCloseStore(hLocalMachineStore, 0);
        }
        // Reached only after enumeration ends without a matching certificate that has key provider
        // info.
        return null;
    }
}
