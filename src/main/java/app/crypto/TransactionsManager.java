/*
 * Parses transactions from QR or push strings, computes offline confirmation and decline codes,
 * and runs online confirmation and declining. On the online path, a KeyGenerator's execute yields
 * one ConfigHolder or PCExtendedInfo per transaction through a TransactionsCallback. Each result
 * without an error is sent to the server through InteractionManager, and the outcome reaches the
 * caller's ConfirmCallback or DeclineCallback, mostly posted to the main thread through
 * SdkManager. The offline helpers check the transaction data, fill in a missing alias and label
 * from the user, and derive HMAC codes at the corrected current time.
 */
package app.crypto;

import java.util.List;
import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.ConfirmCallback;
import app.errors.DeclineCallback;
import app.errors.EventListener;
import app.errors.KeyGenerator;
import app.errors.PcError;
import app.errors.ProgressListener;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;
import app.errors.TransactionsCallback;

/**
 * class for managing PC transactions
 */
public class TransactionsManager
{
  /**
   * The interactor gets the list to confirm and null for the list to decline. Scoring settings are
   * read once up front; when the user has none, every confirmation sends a null customer id.
   */
  public static void confirmTransactions(final PCUser _user, final KeyGenerator interactor,
                                         List<PCTransaction> transactions, final ConfirmCallback typedListener,
                                         final ExtendedAuthOptions extendedAuthOptions) {
    final ScoringSettings settings = ScoringSettingsProvider.getInstance().getSettings(_user.getUserId());
    interactor.execute(_user, transactions, null, new TransactionsCallback() {
      @Override
      public void onConfirmed(final ConfigHolder config) {
        // A holder that already carries an error is reported as it is and never sent to the
        // server.
        if (config.error != null) {
          SdkManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              notifyConfirmed(typedListener, config);
            }
          });
          return;
        }
        EventListener listener = new EventListener() {
          @Override
          public void onSuccess() {
            PcLogger.debug("PCTransactionsManager", "Confirmed transaction " + config.transaction.transactionId);
            // The downloaded binary file is deleted only after the server accepts the
            // confirmation, and the error is cleared before reporting.
            config.transaction.deleteBinaryFile();
            config.error = null;
            // Inside this listener, its own notifyConfirmed is the one resolved, so success is
            // posted to the main thread.
            notifyConfirmed(typedListener, config);
          }

          @Override
          public void onError(final PcError error, final PcNetError apiError) {
            PcLogger.error("PCTransactionsManager", "Failed to confirm transaction " + config.transaction.transactionId);
            // A PcError takes precedence over a PcNetError when both are given.
            config.error = error != null ? error : apiError;
            // Failures also arrive through onSuccess with config.error set, so callers must check
            // the error field there rather than wait for onError.
            typedListener.onSuccess(config);
          }

          @Override
          public void onCancelled() {
            PcLogger.debug("PCTransactionsManager", "Interrupted confirmation of transaction " + config.transaction.transactionId);
            // Interruption is likewise reported through onSuccess, carrying PcNetError(12).
            config.error = new PcNetError(12);
            notifyInterrupted(typedListener, config);
          }

          @Override
          public void onResponse(ApiResponse apiResponse) {
          }

          private void notifyInterrupted(final ConfirmCallback typedListener, final ConfigHolder config) {
            SdkManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                typedListener.onSuccess(config);
              }
            });
          }

          private void notifyConfirmed(final ConfirmCallback typedListener, final ConfigHolder config) {
            SdkManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                typedListener.onSuccess(config);
              }
            });
          }

        };
        // The confirmation data computed by the interactor is sent with the transaction id; the
        // listener above decides how the server's answer is reported.
        InteractionManager.getInstance().confirmTransaction(_user, config.transaction.getTransactionId(), config.config, (settings == null ? null : settings.getScoring().getCustomerId()), listener);
      }

      @Override
      public void onError(final ApiError error) {
        SdkManager.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            notifyApiError(typedListener, error);
          }
        });
      }

      @Override
      public void onDeclined(PCExtendedInfo info) {
        // Only onConfirmed results are expected here, so any declination result becomes
        // PcError(37) through onError.
        PcLogger.error("PCTransactionsManager", "Suddenly got declination result while waiting for confirmations only");
        SdkManager.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            notifyUnexpected(typedListener);
          }
        });
      }

      // These helpers call the callback directly; the surrounding Runnables put the calls on the
      // main thread.
      private void notifyUnexpected(ConfirmCallback callback) {
        callback.onError(new PcError(37));
      }

      private void notifyConfirmed(ConfirmCallback callback, ConfigHolder config) {
        callback.onSuccess(config);
      }

      private void notifyApiError(ConfirmCallback callback, ApiError error) {
        callback.onError(error);
      }
    });
  }

  /**
   * Mirrors confirmTransactions for declining: the interactor gets null for the list to confirm
   * and this list to decline. Holders with an error are reported at once, and the rest are sent to
   * the server.
   */
  public static void declineTransactions(KeyGenerator interactor, PCUser _user, List<PCTransaction> transactions,
                                         final DeclineCallback typedListener) {
    interactor.execute(_user, null, transactions, new TransactionsCallback() {
      @Override
      public void onError(final ApiError error) {
        SdkManager.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            notifyApiError(typedListener, error);
          }
        });
      }

      @Override
      public void onConfirmed(ConfigHolder config) {
        // A confirmation result is unexpected here and becomes PcError(37).
        PcLogger.error("PCTransactionsManager", "Suddenly got confirmation result while waiting for declinations only");
        SdkManager.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            notifyUnexpected(typedListener);
          }
        });
      }

      @Override
      public void onDeclined(final PCExtendedInfo info) {
        if (info.error != null) {
          SdkManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              notifyDeclined(typedListener, info);
            }
          });
          return;
        }
        // Every outcome of the server call ends in DeclineCallback.onDeclined, posted to the main
        // thread. Success, failure and interruption differ only in info.error, which is null, the
        // reported error or PcNetError(12).
        EventListener listener = new EventListener() {
          @Override
          public void onSuccess() {
            // The binary file is removed only after the server accepts the decline.
            info.transaction.deleteBinaryFile();
            info.error = null;
            SdkManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                notifyConfirmedDecline(typedListener, info);
              }
            });
          }

          @Override
          public void onError(final PcError error, final PcNetError apiError) {
            // A PcError takes precedence over a PcNetError.
            info.error = error != null ? error : apiError;
            SdkManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                notifyFailedDecline(typedListener, info);
              }
            });
          }

          @Override
          public void onCancelled() {
            info.error = new PcNetError(12);
            SdkManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                notifyInterruptedDecline(typedListener, info);
              }
            });
          }

          @Override
          public void onResponse(ApiResponse apiResponse) {
          }

          private void notifyConfirmedDecline(DeclineCallback typedListener, PCExtendedInfo info) {
            typedListener.onDeclined(info);
          }

          private void notifyInterruptedDecline(DeclineCallback typedListener, PCExtendedInfo info) {
            typedListener.onDeclined(info);
          }

          private void notifyFailedDecline(DeclineCallback typedListener, PCExtendedInfo info) {
            typedListener.onDeclined(info);
          }
        };
        // The decline data from the interactor is sent with the transaction id.
        InteractionManager.getInstance().declineTransaction(_user, info.transaction.getTransactionId(), info.info, listener);
      }

      private void notifyUnexpected(DeclineCallback callback) {
        callback.onError(new PcError(37));
      }

      private void notifyDeclined(DeclineCallback callback, PCExtendedInfo info) {
        callback.onDeclined(info);
      }

      private void notifyApiError(DeclineCallback callback, ApiError error) {
        callback.onError(error);
      }
    });
  }

  /**
   * Lists the supported string forms of a transaction; each constant maps to the parser that reads
   * it.
   */
  public enum AnswerFormat {
    qrValue,
    qrValueV3,
    v3Answer,
    v1Answer;

    public TransactionLookup createParser() {
      switch (this) {
        case qrValue:
          return new QrTransactionParser();
        case qrValueV3:
          return new JsonTransactionParser();
        case v3Answer:
          return new TransactionImportParser();
        case v1Answer:
          return new LegacyTransactionParser();
      }
      // Each of the four constants returns inside the switch; this trailing return only satisfies
      // the compiler.
      return null;
    }
  }

  /**
   * Extracts instance of {@link PCTransaction} from string according to its detected format
   *
   * @param string
   *         String from QR-code or push
   *
   * @see AnswerFormat
   */
  public static PCTransaction parseTransaction(String string) {
    // detectFormat guesses the format from the text's shape; an unrecognised or empty string gives
    // null here, and no parsing is tried.
    AnswerFormat format = detectFormat(string);
    PcLogger.info("PCTransactionsManager", "SourceType is " + format + " for " + string);
    TransactionLookup parser = null;
    if (format != null) {
      parser = format.createParser();
    }
    return (parser == null ? null : parser.parse(string));
  }

  /**
   * Signs transactions on a background thread.
   *
   * @param user
   *          Used user
   * @param transactions
   * @param interactor
   *          Interactor defines runner and abstract operations with transactions
   * @param extendedAuth
   *          Provider for confirming extended authentication capability
   * @param callback
   *          Listener typedListener for background operation
   */
  public static void signTransactions(PCUser user, List<PCTransaction> transactions, KeyGenerator interactor, ExtendedAuthOptions extendedAuth, ConfirmCallback callback) {
    PcLogger.info("PCTransactionsManager", "   --- sign " + transactions.size() + " transactions (with extended authentication: false)");
    // Each call starts its own thread running DispatchTask and returns at once; results come only
    // through the callback.
    Thread mThread = new Thread(new DispatchTask(user, interactor, transactions, callback, extendedAuth));
    mThread.start();
  }

  /**
   * Version of {@link #signTransactions(PCUser, List, KeyGenerator, ExtendedAuthOptions, ConfirmCallback)} with
   * empty <code>extendedAuth</code>
   */
  public static void signTransactionsSimple(PCUser user, List<PCTransaction> transactions, KeyGenerator interactor, ConfirmCallback callback) {
    signTransactions(user, transactions, interactor, null, callback);
  }

  /**
   * Declines transactions for user on a background thread.
   *
   * @param _user
   *          User
   * @param transactions
   * @param interactor
   *          Interactor defines runner and abstract operations with transactions
   * @param listener
   *          Typed listener for background operation
   */
  public static void declineAsync(final PCUser _user,  List<PCTransaction> transactions, final KeyGenerator interactor, final DeclineCallback listener) {
    PcLogger.info("PCTransactionsManager", "   --- decline");
    // Declining runs on a new thread, and declineTransactions then posts every callback to the
    // main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        declineTransactions(interactor, _user, transactions, listener);
      }
    }).start();
  }

  public static void signTransaction(PCUser _user, final KeyGenerator interactor, List<PCTransaction> transactions, final ConfirmCallback typedListener, ExtendedAuthOptions extendedAuthOptions) {
    // Same as confirmTransactions; it does not start a thread of its own.
    confirmTransactions(_user, interactor, transactions, typedListener, extendedAuthOptions);
  }


  /**
   * Signs transaction with user's keys: calculates the confirmation code and the signature
   * in the calling thread.
   * @param user user
   * @param transaction transaction
   * @param extendedAuthPin extended authentication pin
   * @param extendedAuthKey extended authentication key
   * @return {@link ConfigHolder} holder of confirmation config
   */
  public static ConfigHolder signTransaction(PCUser user, PCTransaction transaction, byte[] extendedAuthPin, byte[] extendedAuthKey) {
    ConfigHolder result = new ConfigHolder();
    result.transaction = transaction;
    // The checks run in this order: no text and no binary file gives 19, binary data not yet
    // downloaded gives 32, and a CMS or PDF transaction without authenticated attributes gives 38.
    // Each returns before any key is used.
    if (transaction.text == null && transaction.binaryFile == null) {
      result.error = new PcError(19);
      return result;
    }
    if (transaction.hasBinaryData() && transaction.binaryFile == null) { // Sanity check
      result.error = new PcError(32);
      return result;
    }
    if ((transaction.transactionType == PCTransaction.TransactionType.CMS || transaction.transactionType == PCTransaction.TransactionType.PDF) &&
        (transaction.cmsAuthenticatedAttributes == null || transaction.cmsAuthenticatedAttributes.length == 0)) { // Sanity check for CMS/PDF
      result.error = new PcError(38);
      return result;
    }
    // A missing alias or label is filled in on the transaction object itself, so the caller sees
    // the user id and account id afterwards.
    if (transaction.alias == null || transaction.alias.isEmpty()) {
      transaction.alias = user.userId;
    }
    if (transaction.label == null || transaction.label.isEmpty()) {
      transaction.label = user.accountId;
    }

    // One timestamp feeds both the confirmation code and the signature, so both cover the same
    // moment.
    long now = PcSyncHelper.timeSource.correctedTimeSeconds();
    try {
      // signOffline repeats the data checks, computes the confirmation code with the pin and
      // returns its own holder, which becomes the result.
      ConfigHolder config = signOffline(user, transaction, now, extendedAuthPin);
      if (config.error != null) {
        return config;
      }
      CryptoHelper.HmacResult sign = user.sign(transaction, now, extendedAuthKey);
      if (sign.error != null) {
        config.error = sign.error;
        return config;
      }
      // The HMAC signature is stored in hex beside the codes from signOffline.
      config.config.signature = HexUtils.toHex(sign.hmac);
      PcLogger.info("PCTransactionsManager", "   signature = " + config.config.signature);
      return config;
    } catch (Exception e) {
      PcLogger.errorWithThrowable("PCTransactionsManager", "Exception caught while calculating confirmation code and signature", e);
      // Any exception while computing codes is wrapped as PcError(7) on the first holder, which
      // has no confirmation data.
      result.error = new PcError(7, e);
      return result;
    }
  }

  public static PCExtendedInfo declineTransaction(PCUser user, PCTransaction transaction, byte[] extendedAuthPin) {
    PCExtendedInfo result = new PCExtendedInfo();
    result.transaction = transaction;
    // These are the same checks as in signing, except that there is no CMS or PDF attribute check.
    if (transaction.text == null && transaction.binaryFile == null) {
      result.error = new PcError(19);
      return result;
    }
    if (transaction.hasBinaryData() && transaction.binaryFile == null) { // Sanity check
      result.error = new PcError(32);
      return result;
    }
    if (transaction.alias == null || transaction.alias.isEmpty()) {
      transaction.alias = user.userId;
    }
    if (transaction.label == null || transaction.label.isEmpty()) {
      transaction.label = user.accountId;
    }
    // The extended authentication pin is passed on as the clearData used for the decline code.
    return declineNotAuthorized(user, transaction, extendedAuthPin);
  }

  /**
   * Fetches details of transaction from server
   *
   * @param user user
   * @param transactionId transaction ID
   * @param callback receives either requested transaction or error
   */
  public static void getTransaction(PCUser user, String transactionId, TransactionDataListener callback) {
    PcLogger.info("PCTransactionsManager", "   --- getTransaction::transactionId = " + transactionId);
    InteractionManager.getInstance().fetchTransaction(user, transactionId, callback);
  }

  /**
   * Loads transaction data from server
   *
   * @param user user
   * @param transaction  transaction object
   * @param progressListener listener for transaction progress
   */
  public static void loadTransactionData(PCUser user, PCTransaction transaction, ProgressListener progressListener) {
    // The download and its progress reporting are left entirely to InteractionManager.
    InteractionManager.getInstance().downloadTransactionData(user, transaction, progressListener);
  }

  public static void getTransactionList(final PCUser _user, final TransactionListListener callback) {
    PcLogger.info("PCTransactionsManager", "   --- getTransactionList");
    InteractionManager.getInstance().fetchTransactionList(_user, callback);
  }

  /**
   * Generates confirmation data
   * @param user user
   * @param transaction transaction to be signed
   * @return new object with confirmation data
   */
  public static ConfirmData calculateConfirmationCode(PCUser user, PCTransaction transaction) {
    // A non-zero status from validateSubscription stops the calculation; it is logged as a PcError
    // and null is returned.
    int result = PcSyncHelper.validateSubscription(user);
    if (result != 0) {
      PcLogger.info("PCTransactionsManager", "Key validation failed: " + new PcError(result));
      return null;
    }
    long _T = PcSyncHelper.timeSource.correctedTimeSeconds();
    // No extended authentication pin is used here, and an error from signOffline is logged and
    // turned into null rather than passed on.
    ConfigHolder config = signOffline(user, transaction, _T, null);
    if (config.error != null) {
      PcLogger.error("PCTransactionsManager", "Failed to calculate confirmation code: " + config.error.getMessage());
      return null;
    } else {
      return config.config;
    }
  }

  /**
   * Signs transaction offline for confirmation. It requires transaction to be filled.
   *
   * @param user user
   * @param transaction transaction to be signed
   * @param _T signing time
   * @param pin extended authentication key
   * @return holder with confirmation data
   */
  public static ConfigHolder signOffline(PCUser user, PCTransaction transaction, long _T, byte[] pin) {
    PcLogger.info("PCTransactionsManager", "   --- signOffline");
    ConfigHolder result = new ConfigHolder();
    result.transaction = transaction;
    // These checks run even when signTransaction has already done them, so signOffline can also be
    // called directly.
    if (transaction.text == null && transaction.binaryFile == null) {
      PcLogger.warn("PCTransactionsManager", "   transaction data is not set. NULL will be returned");
      result.error = new PcError(19);
      return result;
    }
    if (transaction.hasBinaryData() && transaction.binaryFile == null) { // Sanity check
      PcLogger.warn("PCTransactionsManager", "Transaction has binary data but it wasn't downloaded. NULL will be returned");
      result.error = new PcError(32);
      return result;
    }
    if (transaction.alias == null || transaction.alias.isEmpty()) {
      transaction.alias = user.userId;
    }
    if (transaction.label == null || transaction.label.isEmpty()) {
      transaction.label = user.accountId;
    }
    // The confirmation code is an HMAC over the transaction at time _T; a failure in
    // PCUsersManager is returned as the holder's error.
    CryptoHelper.HmacResult conf = PCUsersManager.calculateConfirmationCode(user, transaction, _T, pin);
    if (conf.error != null) {
      result.error = conf.error;
      return result;
    }
    byte[] confirm = conf.hmac;
    String fullConfirm = HexUtils.toHex(confirm);
    // A negative length on the transaction means the default applies. For example, -1 uses
    // PcSyncHelper.DEFAULT_PART_COUNT, while 6 is used as given. The full HMAC is kept in hex
    // alongside the truncated decimal code.
    String decimal = CryptoHelper.truncateConfirmationCode(confirm, transaction.getConfirmCodeLength() < 0 ? PcSyncHelper.DEFAULT_PART_COUNT : transaction.getConfirmCodeLength()); // Sanity check
    PcLogger.info("PCTransactionsManager", "   confirm decimalConfirmCode = " + decimal + ", fullConfirmCode = " + fullConfirm);
    result.config = new ConfirmData(null, fullConfirm, decimal, _T);
    return result;
  }


  public static PCExtendedInfo declineNotAuthorized(PCUser _user, PCTransaction transaction, byte[] clearData) {
    PCExtendedInfo result = new PCExtendedInfo();
    result.transaction = transaction;
    // The decline reason is fixed to "not authorized", and the time is read here, apart from any
    // time the caller used. No data checks are made; callers run them first.
    final long _T = PcSyncHelper.timeSource.correctedTimeSeconds();
    final DeclineData declinationCode;
    PcLogger.info("PCTransactionsManager", "   decline_reason set to \"not authorized\"");
    CryptoHelper.HmacResult conf = PCUsersManager.calculateDeclineCode(_user, transaction, "not authorized", _T, clearData);
    if (conf.error != null) {
      declinationCode = null;
    } else {
      String fullDeclinationCode = HexUtils.toHex(conf.hmac);
      // The decline code is truncated by the same length rule as the confirmation code in
      // signOffline.
      String decimalDeclinationCode = CryptoHelper.truncateConfirmationCode(conf.hmac, transaction.getConfirmCodeLength() < 0 ? PcSyncHelper.DEFAULT_PART_COUNT : transaction.getConfirmCodeLength()); // Sanity check
      PcLogger.info("PCTransactionsManager", "   decline decimalDeclineCode = " + decimalDeclinationCode + ", fullDeclineCode = " + fullDeclinationCode + ", T = " + _T);
      declinationCode = new DeclineData(fullDeclinationCode, decimalDeclinationCode, "not authorized", _T);
    }
    // On failure the HMAC error is copied into the result, and info stays unset.
    if (declinationCode == null) {
      PcLogger.error("PCTransactionsManager", "Failed to calculate confirmation code");
      result.error = conf.error;
    } else {
      result.info = declinationCode;
    }
    return result;
  }

  /**
   * Signs transaction offline as rejected. It requires transaction to be filled.
   *
   * @param _user user
   * @param transaction transaction to be rejected
   * @return confirmation data
   */
  public static DeclineData declineOffline(PCUser _user, PCTransaction transaction) {
    PcLogger.info("PCTransactionsManager", "   --- declineOffline");
    // Every failure returns null rather than an error: a non-zero subscription status, missing
    // data or a binary file not yet downloaded.
    int result = PcSyncHelper.validateSubscription(_user);
    if (result != 0) {
      return null;
    }
    if (transaction.text == null && transaction.binaryFile == null) { // Sanity check
      PcLogger.info("PCTransactionsManager", "   transaction data is not set. NULL will be returned");
      return null;
    }
    if (transaction.hasBinaryData() && transaction.binaryFile == null) { // Sanity check again
      PcLogger.info("PCTransactionsManager", "Transaction has binary data but it wasn't downloaded. NULL will be returned");
      return null;
    }
    if (transaction.alias == null || transaction.alias.isEmpty()) {
      transaction.alias = _user.userId;
    }
    if (transaction.label == null || transaction.label.isEmpty()) {
      transaction.label = _user.accountId;
    }
    // Declines without clear data; an error from the code calculation is logged and null is
    // returned.
    PCExtendedInfo info = declineNotAuthorized(_user, transaction, null);
    if (info.error != null) {
      PcLogger.error("PCTransactionsManager", "Failed to calculate declination code: " + info.error.getMessage());
      return null;
    } else {
      return info.info;
    }
  }

  public static TransactionsManager.AnswerFormat detectFormat(String text) {
    if (text == null || text.isEmpty()) {
      return null;
    }
    // Text wrapped in braces is treated as JSON and told apart by substring. "answer" wins over
    // "transaction_id", so text holding both gives v3Answer, and braces holding neither give
    // v1Answer.
    if (text.startsWith("{") && text.endsWith("}")) {
      if (text.contains("answer")) {
        return AnswerFormat.v3Answer;
      } else if (text.contains("transaction_id")) {
        return AnswerFormat.qrValueV3;
      } else {
        return AnswerFormat.v1Answer;
      }
    }
    // Otherwise CRLF line ends become LF and the first line decides: exactly three characters, as
    // in "ABC\n...", means qrValue, and anything else gives null. The limit of 7 only caps how
    // many pieces split returns.
    String[] parts = text.replaceAll("\r\n", "\n").split("\n", 7);
    if (parts.length > 0 && parts[0].length() == 3) {
      return AnswerFormat.qrValue;
    }
    return null;
  }

}
