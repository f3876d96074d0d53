/*
 * PcError turns an integer error code, inherited as the code field, into a readable message in one
 * of four languages, picked from the JVM default locale's language each time a message is needed.
 * getMessage asks getMessages for a freshly built table, uses the code as an index into it and, if
 * a cause exception is attached, adds the cause's own message. The three locale predicates choose
 * the table: Russian text for ru, be or uk, Chinese for zh, Indonesian for in, and English for
 * every other language. Nothing is cached, so changing the default locale changes the text of
 * errors that already exist.
 */
package app.errors;

import java.io.Serializable;
import java.util.Locale;

/**
 * Implementing Serializable lets instances be serialized along with the public cause field,
 * provided the cause itself is serializable.
 */
public class PcError extends ApiError implements Serializable {

    /**
     * Optional underlying exception; it stays null with the one-argument constructor, and
     * getMessage only adds its text when it is non-null. The field is public and mutable, so
     * callers may attach or replace a cause after construction.
     */
    public Exception cause;

    /**
     * Without a cause, getMessage returns only the localized table entry, or an empty string when
     * the code has no entry.
     */
    public PcError(int code) {
        super(code);
    }

    /**
     * The cause is stored as given; passing null gives the same result as the one-argument
     * constructor.
     */
    public PcError(int code, Exception cause) {
        super(code);
        this.cause = cause;
    }

    /**
     * Only the language part of the default locale is compared, case-insensitively, so zh_CN,
     * zh_TW and plain zh all select the Chinese table regardless of region or script.
     */
    public static boolean isChineseLocale() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    /**
     * Matches only when the reported language code is exactly "in"; a default locale that reports
     * "id" fails this test and falls through to the English table.
     */
    public static boolean isIndonesianLocale() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("in");
    }

    /**
     * Reads the default locale once into a local, then accepts any of three language codes; all
     * three share the same Russian-language table in getMessages.
     */
    public static boolean isCisLocale() {
        String language = Locale.getDefault().getLanguage();
        return language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("be") || language.equalsIgnoreCase("uk");
    }


    /**
     * Overrides the inherited message so that whatever prints or logs this error sees localized
     * text rather than a fixed string.
     */
    @Override
    public String getMessage() {
        // Codes outside 0..51 give an empty string instead of an ArrayIndexOutOfBoundsException.
        // For example, code 7 gives "Unknown error" under an English locale, while code -1 or 52
        // gives "". getMessages runs twice here, and each run builds the full table again and
        // checks the locale again.
        String message = code >= 0 && code < getMessages().length ? getMessages()[code] : "";
        if (cause != null) {
            // With code 7 and a cause whose message is "disk full", the result is "Unknown error:
            // disk full". With an out-of-range code, the result is just "disk full". If the
            // cause's own message is null, an out-of-range code returns null, and an in-range code
            // gets the literal text "null" after the colon.
            message = message.isEmpty() ? cause.getMessage() : message + ": " + cause.getMessage();
        }
        return message;
    }

    /**
     * Returns a new array on every call, ordered so that the array index equals the error code.
     * Appending a message at the end keeps every existing code pointing at the same text.
     * Inserting one in the middle would shift every later code to the wrong message. The method is
     * public and non-final, so a subclass can override it to supply a different table.
     */
    public String[] getMessages() {

        // The names are declared without initial values, so Java's definite-assignment rule forces
        // every language branch to assign every name. A message added to one branch but not the
        // others fails to compile rather than showing up as null.
        String success, keyDeprecated, emptyActivationCode, emptyUserName, emptyPassword, wrongPassword, errorNotSaved,
                unknownError, alreadyExists, passwordTooShort, maxKeyCount, userNotFound, wrongActivationCode,
                requiredPassword, alreadyHasKeyPair, unsupportedOperation, keyUnavailable, passwordNotMeetPolicy, 
                dataRequired, transactionDataEmpty, activationCodeRequired, scoringInitError, scoringDisabledInSettings, 
                scoringDisabled, scoringNotStarted, scoringUnavailable, keysEmpty, qrCodeExpired, qrCodeInvalid,
                loginProcedureFailed, keyNotRegistered, binaryDataNotExists, downloadBinaryData, backupContentError,
                backupsUnavailable, transactionNotInOperation, transactionsNotPassed, incorrectParams, cmsExpected,
                keyNotAvailable, cryptoProviderInitError, cryptoProviderNotAvailable, cryptoProviderIllegalAlgorithm,
                cryptoProviderInterrupt, cryptoProviderMakeKey, cryptoProviderMakeKeysPair, cryptoProviderEncrypt, 
                cryptoProviderDecrypt, cryptoProviderGenerateVerificationCode, cryptoProviderMakeSign, 
                cryptoProviderMakeHash, cryptoProviderWrongData;
        
        // Each predicate reads the default locale again. The languages the predicates accept do
        // not overlap, so the order of the branches only decides which checks run before a match.
        if (isCisLocale()) {

            // Russian-language table, shared by the ru, be and uk locales.
            success = "Успешно";
            keyDeprecated = "Срок действия ключа истёк. Его использование невозможно";
            emptyActivationCode = "Код активации не задан";
            emptyUserName = "Имя не задано";
            emptyPassword = "Пароль пустой";
            wrongPassword = "Введенный пароль неверный";
            errorNotSaved = "Произошла ошибка при записи в хранилище";
            unknownError = "Произошла неизвестная ошибка";
            alreadyExists = "Такое имя уже существует";
            // The limits of 6 characters here and 64 keys on the next line appear only as message
            // text; nothing in this class checks a password length or a key count.
            passwordTooShort = "Минимальная длина пароля - 6 символов";
            maxKeyCount = "Максимальное количество записей - 64";
            userNotFound = "Пользователь не найден";
            wrongActivationCode = "Код активации неверный";
            requiredPassword = "Требуется ввод пароля";
            alreadyHasKeyPair = "Ключевая пара уже существует";
            unsupportedOperation = "Операция не поддерживается";
            // Adjacent string literals joined with plus form one constant message, so the table
            // still has a single entry at this index.
            keyUnavailable = "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. " +
                    "Необходимо удалить ключ и внести его заново. " +
                    "Если ошибка будет повторяться, свяжитесь с поставщиком приложения";
            passwordNotMeetPolicy = "Пароль не соответствует требованиям к сложности паролей";
            dataRequired = "Отсутствуют данные для дополнительной аутентификации";
            transactionDataEmpty = "Отсутствуют данные транзакции";
            activationCodeRequired = "Требуется предъявить код активации";
            scoringInitError = "Ошибка инициализации скоринга";
            scoringDisabledInSettings = "Скоринг отключен настройками пользователя";
            scoringDisabled = "Возможность автоподписи недоступна настройками пользователя или транзакции, либо произошла ошибка скоринга";
            scoringNotStarted = "Скоринг не запущен";
            scoringUnavailable = "Скоринг недоступен";
            keysEmpty = "Нет ключей, зарегистрированных для данной прикладной системы";
            qrCodeExpired = "Время жизни QR-кода истекло";
            qrCodeInvalid = "Отсканированный QR-код имеет неверный формат";
            loginProcedureFailed = "Невозможно выполнить процедуру входа. Возможно, QR-код устарел и больше не может быть использован";
            keyNotRegistered = "Выбранный для входа в прикладную систему ключ не зарегистрирован в данной системе";
            binaryDataNotExists = "Для данной транзакции нет двоичных данных";
            downloadBinaryData = "Для обработки транзакции необходимо загрузить двоичные данные";
            backupContentError = "Данные для восстановления пользователя повреждены или имеют неверный формат";
            backupsUnavailable = "Удалённое восстановление не доступно для данного пользователя";
            transactionNotInOperation = "Попытка обработать транзакцию, которая не входит в операцию";
            transactionsNotPassed = "Не указаны транзакции для обработки";
            incorrectParams = "Метод использован неправильно. Перепроверьте параметры вызова метода";
            cmsExpected = "Транзакция предусматривает подписание с использованием CMS, однако свойство Authenticated Attributes не задано или пустое";
            keyNotAvailable = "Не удалось получить доступ к ключевой информации";
            cryptoProviderInitError = "Ошибка инициализации криптопровайдера";
            cryptoProviderNotAvailable = "Использование криптопровайдера недоступно";
            cryptoProviderIllegalAlgorithm = "Указанный алгоритм не поддерживается криптопровайдером";
            cryptoProviderInterrupt = "Взаимодействие с криптопровайдером было прервано";
            cryptoProviderMakeKey = "Не удалось сгенерировать ключ шифрования";
            cryptoProviderMakeKeysPair = "Не удалось сгенерировать ключи электронной подписи";
            cryptoProviderEncrypt = "Не удалось зашифровать данные";
            cryptoProviderDecrypt = "Не удалось расшифровать данные";
            cryptoProviderGenerateVerificationCode = "Не удалось сгенерировать код подтверждения";
            cryptoProviderMakeSign = "Не удалось вычислить электронную подпись";
            cryptoProviderMakeHash = "Не удалось вычислить контрольную сумму";
            cryptoProviderWrongData = "Некорректные данные для выполнения криптографической операции";

        } else if (isChineseLocale()) {

            // Chinese table, chosen for any locale whose language is zh.
            success = "成功";
            keyDeprecated = "密钥的有效期已过无法再使用";
            emptyActivationCode = "激活码为空";
            emptyUserName = "用户名为空";
            emptyPassword = "密码为空";
            wrongPassword = "密码错误";
            errorNotSaved = "未知原因未保存记录";
            unknownError = "未知错误";
            alreadyExists = "这样的名字已经存在";
            passwordTooShort = "密码最小长度为6个字符";
            maxKeyCount = "密钥最大数为64";
            userNotFound = "用户未找到";
            wrongActivationCode = "激活码错误";
            requiredPassword = "需要密码";
            alreadyHasKeyPair = "密钥对已存在";
            unsupportedOperation = "不支持该操作";
            keyUnavailable = "从硬件存储中提取密钥时出错，密钥不再可用。 取出钥匙并重新插入。 如果错误重复出现，请联系应用程序提供商";
            passwordNotMeetPolicy = "密码不符合密码政策";
            dataRequired = "需要扩展身份验证数据";
            transactionDataEmpty = "交易数据为空";
            activationCodeRequired = "需要激活码";
            scoringInitError = "评分初始化错误";
            scoringDisabledInSettings = "在用户的设置中禁用评分";
            scoringDisabled = "在用户或交易的设置中禁用自动签名，或者存在评分设置错误";
            scoringNotStarted = "评分尚未开始";
            scoringUnavailable = "无法评分";
            keysEmpty = "没有任何与给定系统相关的密钥";
            qrCodeExpired = "二维码已过期";
            qrCodeInvalid = "扫描的二维码格式无效";
            loginProcedureFailed = "无法进行登录。二维码可能已过期，必须更新";
            keyNotRegistered = "选择登录的密钥不属于目标系统";
            binaryDataNotExists = "此交易没有二进制数据";
            downloadBinaryData = "处理交易前必须下载二进制数据";
            backupContentError = "备份数据已损坏或以错误格式传递";
            backupsUnavailable = "此用户无法进行远程更新";
            transactionNotInOperation = "尝试处理不属于操作的交易";
            transactionsNotPassed = "没有任何交易通过处理";
            incorrectParams = "该方法使用不当。 检查方法参数";
            cmsExpected = "交易应该是用 CMS 签名的，但验证的属性没有设置或为空";
            keyNotAvailable = "密钥无法访问";
            cryptoProviderInitError = "加密提供者初始化错误";
            cryptoProviderNotAvailable = "加密货币提供商不可用";
            cryptoProviderIllegalAlgorithm = "加密提供者不支持指定的算法";
            cryptoProviderInterrupt = "与加密提供商的交互被中断";
            cryptoProviderMakeKey = "生成加密密钥失败";
            cryptoProviderMakeKeysPair = "生成数字签名密钥失败";
            cryptoProviderEncrypt = "加密数据失败";
            cryptoProviderDecrypt = "解密数据失败";
            cryptoProviderGenerateVerificationCode = "生成验证码失败";
            cryptoProviderMakeSign = "生成签名失败";
            cryptoProviderMakeHash = "生成哈希失败";
            cryptoProviderWrongData = "为加密操作传递的数据不正确";

        } else if (isIndonesianLocale()) {

            // Indonesian table, chosen only when the language code is "in".
            success = "Berhasil";
            keyDeprecated = "Masa berlaku kunci telah kedaluwarsa sehingga tidak bisa digunakan lagi";
            emptyActivationCode = "Kode aktivasi kosong";
            emptyUserName = "Kolom nama kosong";
            emptyPassword = "Kata sandi kosong";
            wrongPassword = "Kata sandi salah";
            errorNotSaved = "Catatan tidak tersimpan karena alasan yang tidak diketahui";
            unknownError = "Kesalahan yang tidak diketahui";
            alreadyExists = "Nama tersebut sudah dipakai";
            passwordTooShort = "Kata sandi minimal terdiri dari 6 karakter";
            maxKeyCount = "Jumlah maksimal kunci adalah 64";
            userNotFound = "Pengguna tidak ditemukan";
            wrongActivationCode = "Kode aktivasi salah";
            requiredPassword = "Diperlukan kata sandi";
            alreadyHasKeyPair = "Pasangan kunci sudah ada";
            unsupportedOperation = "Pengoperasian tidak didukung";
            keyUnavailable = "Eror saat ekstraksi kunci dari penyimpanan perangkat keras, kunci tidak tersedia lagi. Hapus kunci dan masukkan lagi. Jika kembali eror, hubungi penyedia aplikasi";
            passwordNotMeetPolicy = "Kata sandi tidak sesuai ketentuan";
            dataRequired = "Butuh data autentikasi tambahan";
            transactionDataEmpty = "Data transaksi kosong";
            activationCodeRequired = "Butuh kode aktivasi";
            scoringInitError = "Kesalahan inisialisasi skoring";
            scoringDisabledInSettings = "Skoring dinonaktifkan dalam setelan pengguna";
            scoringDisabled = "Tanda tangan otomatis dinonaktifkan di setelan atau transaksi pengguna, atau ada kesalahan pada getScoringSettings";
            scoringNotStarted = "Skoring belum dimulai";
            scoringUnavailable = "Skoring tidak tersedia";
            keysEmpty = "Tidak ada kunci apa pun yang terkait dengan sistem yang diberikan";
            qrCodeExpired = "Kode QR telah kedaluwarsa";
            qrCodeInvalid = "Format kode QR yang dipindai tidak valid";
            loginProcedureFailed = "Tidak dapat melakukan login. Kode QR mungkin telah kedaluwarsa dan harus diperbarui";
            keyNotRegistered = "Kunci yang dipilih untuk login, tidak termasuk dalam sistem target";
            binaryDataNotExists = "Tidak ada data biner untuk transaksi ini";
            downloadBinaryData = "Data biner harus diunduh sebelum memproses transaksi";
            backupContentError = "Data cadangan telah rusak atau dikirim dalam format yang salah";
            backupsUnavailable = "Pembaruan jarak jauh tidak tersedia untuk pengguna ini";
            transactionNotInOperation = "Upaya memproses transaksi yang bukan merupakan bagian dari operasi";
            transactionsNotPassed = "Tidak ada transaksi yang lolos untuk diproses";
            incorrectParams = "Metode yang digunakan tidak tepat. Periksa parameter metode";
            cmsExpected = "Transaksi seharusnya ditandatangani dengan CMS, tetapi atribut yang diautentikasi tidak disetel atau kosong";
            keyNotAvailable = "Kunci tidak dapat diakses";
            cryptoProviderInitError = "Kesalahan inisialisasi penyedia kripto";
            cryptoProviderNotAvailable = "Penyedia kripto tidak tersedia";
            cryptoProviderIllegalAlgorithm = "Algoritme yang ditentukan tidak didukung oleh penyedia kripto";
            cryptoProviderInterrupt = "Interaksi dengan penyedia kripto terputus";
            cryptoProviderMakeKey = "Gagal membuat kunci enkripsi";
            cryptoProviderMakeKeysPair = "Gagal membuat kunci tanda tangan digital";
            cryptoProviderEncrypt = "Gagal mengenkripsi data";
            cryptoProviderDecrypt = "Gagal mendekripsi data";
            cryptoProviderGenerateVerificationCode = "Gagal membuat kode verifikasi";
            cryptoProviderMakeSign = "Gagal membuat tanda tangan";
            cryptoProviderMakeHash = "Gagal membuat hash";
            cryptoProviderWrongData = "Data yang salah diteruskan untuk operasi kriptografi";

        } else {

            // English fallback for every language not matched above, including a default locale
            // with an empty language code.
            success = "Success";
            keyDeprecated = "The validity period of key has expired. It cannot be used any longer";
            emptyActivationCode = "Activation code is empty";
            emptyUserName = "The name is empty";
            emptyPassword = "The password is empty";
            wrongPassword = "Wrong password";
            errorNotSaved = "The record was not saved by unknown reason";
            unknownError = "Unknown error";
            alreadyExists = "Such name already exists";
            passwordTooShort = "Minimum password length is 6 symbols";
            maxKeyCount = "Maximum number of keys is 64";
            userNotFound = "User not found";
            wrongActivationCode = "Activation code is wrong";
            requiredPassword = "Password is required";
            alreadyHasKeyPair = "The key pair already exists";
            unsupportedOperation = "Operation is not supported";
            keyUnavailable = "Error in key extraction from the hardware storage, the key is not available anymore. " +
                    "Remove the key and insert it again. If the error repeats, contact the application provider";
            passwordNotMeetPolicy = "Password does not meet passwords policy";
            dataRequired = "Extended authentication data required";
            transactionDataEmpty = "Transaction data is empty";
            activationCodeRequired = "Activation code required";
            scoringInitError = "Scoring initialization error";
            scoringDisabledInSettings = "Scoring disabled in user's settings";
            scoringDisabled = "Autosign disabled in user's or transaction's settings, or there is getScoringSettings error";
            scoringNotStarted = "Scoring has not been started";
            scoringUnavailable = "Scoring unavailable";
            keysEmpty = "There is no any key related to given system";
            qrCodeExpired = "QR-code has already expired";
            qrCodeInvalid = "Scanned QR-code has invalid format";
            loginProcedureFailed = "Can't perform logging in. The QR-code has probably expired and must be renewed";
            keyNotRegistered = "The key selected to log in does not belong to the target system";
            binaryDataNotExists = "There is no binary data for this transaction";
            downloadBinaryData = "Binary data must be downloaded before processing transaction";
            backupContentError = "Backup data has been corrupted or passed in incorrect format";
            backupsUnavailable = "The remote update is not available for this user";
            transactionNotInOperation = "An attempt to process the transaction which does not belong to the operation";
            transactionsNotPassed = "No any transactions passed to be processed";
            incorrectParams = "The method is used inappropriately. Check the method params";
            cmsExpected = "The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty";
            keyNotAvailable = "The key could not be accessed";
            cryptoProviderInitError = "Crypto provider initialization error";
            cryptoProviderNotAvailable = "Crypto provider not available";
            cryptoProviderIllegalAlgorithm = "The specified algorithm is not supported by the crypto provider";
            cryptoProviderInterrupt = "Interaction with the crypto provider was interrupted";
            cryptoProviderMakeKey = "Failed to generate encryption key";
            cryptoProviderMakeKeysPair = "Failed to generate digital signature keys";
            cryptoProviderEncrypt = "Failed to encrypt data";
            cryptoProviderDecrypt = "Failed to decrypt data";
            cryptoProviderGenerateVerificationCode = "Failed to generate verification code";
            cryptoProviderMakeSign = "Failed to generate signature";
            cryptoProviderMakeHash = "Failed to generate hash";
            cryptoProviderWrongData = "Incorrect data passed for a cryptographic operation";

        }

        // The position of each name in this list is its error code. For example, index 0 is
        // success, 7 is unknownError, 39 is keyNotAvailable, and 51 is cryptoProviderWrongData,
        // which makes 51 the highest code getMessage can resolve. All four branches feed this one
        // list, so a code means the same thing in every language.
        return new String[]{
                success, keyDeprecated, emptyActivationCode, emptyUserName, emptyPassword, wrongPassword, errorNotSaved, unknownError, alreadyExists,
                passwordTooShort, maxKeyCount, userNotFound, wrongActivationCode, requiredPassword, alreadyHasKeyPair, unsupportedOperation,
                keyUnavailable, passwordNotMeetPolicy, dataRequired, transactionDataEmpty, activationCodeRequired, scoringInitError, scoringDisabledInSettings,
                scoringDisabled, scoringNotStarted, scoringUnavailable, keysEmpty, qrCodeExpired, qrCodeInvalid, loginProcedureFailed, keyNotRegistered,
                binaryDataNotExists, downloadBinaryData, backupContentError, backupsUnavailable, transactionNotInOperation, transactionsNotPassed, incorrectParams,
                cmsExpected, keyNotAvailable, cryptoProviderInitError,
                cryptoProviderNotAvailable, cryptoProviderIllegalAlgorithm, cryptoProviderInterrupt,
                cryptoProviderMakeKey, cryptoProviderMakeKeysPair, cryptoProviderEncrypt,
                cryptoProviderDecrypt, cryptoProviderGenerateVerificationCode, cryptoProviderMakeSign,
                cryptoProviderMakeHash, cryptoProviderWrongData
        };
    }

    /**
     * The label text uses the spelling PCError and calls the code "type", so code that parses this
     * output must expect those exact words.
     */
    @Override
    public String toString() {
        // Under an English locale, code 3 with no cause prints as PCError{type=3; message=The name
        // is empty}. The message part goes through getMessage, so it includes any cause text and
        // follows the current locale.
        return "PCError{type=" + code + "; message=" + getMessage() + "}";
    }
}
