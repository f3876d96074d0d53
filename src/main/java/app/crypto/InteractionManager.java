/*
 * Routes each user request to a network interactor that matches the server API version, then hands
 * it the caller's parameters. detectInteractor takes the version from user.apiVersion, or from the
 * apiVersions cache keyed by account and user. When neither gives a version from 1 to 7, it probes
 * the server starting at version 5 and steps down one version per failed probe. saveInteractor
 * writes the detected version back to user.apiVersion and the cache, so later calls skip the
 * probe. The request methods check the user and alias and post any failure to the main thread
 * through SdkManager.runOnMainThread; only then do they call detectInteractor and forward to the
 * interactor.
 */
package app.crypto;

import android.content.Context;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.BaseCallback;
import app.errors.CredentialsListener;
import app.errors.EventListener;
import app.errors.KeyGenerator;
import app.errors.PcError;
import app.errors.ProgressListener;
import app.errors.RegisterCallback;
import app.errors.RegistrationListener;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;

import java.util.HashMap;
import java.util.UUID;

/**
 * Entry point that picks a versioned RequestHandler for a user and routes each request through it.
 * Versions 1–7 map to one interactor class each, and the same numbers come back from
 * getApiVersion().
 */
public class InteractionManager {

	/**
	 * Set by every constructor call, so it refers to the most recently created manager;
	 * getInstance returns null until one has been built.
	 */
	public static InteractionManager instance;
    /**
     * Cache from "accountId_userId" to API version, filled by saveInteractor and read only when
     * user.apiVersion is 0. Example: accountId "a" and userId "b" give the key "a_b". Entries live
     * only as long as this manager.
     */
    public final HashMap<String, Integer> apiVersions;
	/**
	 * Passed to every interactor built by detectInteractor and saveInteractor.
	 */
	public Context context;

	/**
	 * Receives either the chosen interactor or the error that stopped detection.
	 */
	public interface InteractorListener {

        void onInteractor(RequestHandler interactor);
        void onFailure(PcNetError error);
    }

    /**
     * Passed to RequestHandler.requestApiVersion while probing: onVersion leads to saveInteractor,
     * and onFailure leads to a probe one version lower.
     */
    public interface InteractionCallback extends BaseCallback {
        void onFailure(PcNetError error);
        void onVersion(int version);
    }

	public InteractionManager(Context context) {
		this.apiVersions = new HashMap<>();
		this.context = context;
		InteractionManager.instance = this;
	}

	public Context getContext() {
		return context;
	}

    public static InteractionManager getInstance() {
	    return instance;
    }

    /**
     * Resolves the interactor from user.apiVersion first, then from the cache, and probes the server
     * only when both give no known version.
     */
    public void detectInteractor(final PCUser user, final InteractorListener listener) {
	    // A null user is reported as PcNetError code 3, posted to the main thread, and no
	    // detection starts.
	    if (user == null) {
            SdkManager.runOnMainThread(() -> {
                listener.onFailure(new PcNetError(3));
            });
	        return;
        }

        PcLogger.info("PCInteractionManager", "Detecting interactor for " + user.userId);

	    // The alias is the address argument given to every interactor constructor below.
	    final String apiUrl = user.alias;
        PcLogger.info("PCInteractionManager", "API version from user props: " + user.apiVersion);
        // A non-zero user.apiVersion always wins, and only 0 falls back to the cache. Example:
        // user.apiVersion 0 and a cached 4 give a version 4 interactor and set user.apiVersion to
        // 4.
        int detectedVersion = user.apiVersion;
        if (detectedVersion == 0) {
            detectedVersion = this.getApiVersion(user);
            PcLogger.info("PCInteractionManager", "API version from versions table: " + detectedVersion);
            // A cache miss returns 0. That 0 is not copied to the user, so the probe below still
            // runs.
            if (detectedVersion != 0) {
                user.apiVersion = detectedVersion;
            }
        }

	    RequestHandler interactor = null;
        // Only versions 1 to 7 pick an interactor; 0 or any other value leaves interactor null and
        // leads to probing. Example: user.apiVersion 9 skips the cache and goes straight to the
        // probe.
        switch (detectedVersion) {
            case 1:
                interactor = new NetworkInteractorV1(apiUrl, context);
                break;
            case 2:
                interactor = new PcNetworkInteractorV2(apiUrl, context);
                break;
            case 3:
                interactor = new NetworkInteractorV3(apiUrl, context);
                break;
            case 4:
                interactor = new NetworkInteractorV4(apiUrl, context);
                break;
            case 5:
                interactor = new NetworkInteractorV5(apiUrl, context);
                break;
            case 6:
                interactor = new PcNetworkInteractorV6(apiUrl, context);
                break;
            case 7:
                interactor = new NetworkInteractorV7(apiUrl, context);
                break;
        }
        if (interactor == null) {
            PcLogger.warn("PCInteractionManager", "No interactor defined yet, trying to detect");
            // probe the API starting from the version 5 interactor
            interactor = new NetworkInteractorV5(user.alias, context);
            // The probe result reaches the listener later through checkApiVersion's callback, so
            // this path returns without calling it.
            checkApiVersion(user, listener, interactor);
            return;
        }
        PcLogger.info("PCInteractionManager", "Network interactor is already defined: " + interactor.getApiVersion());
	    // On this path the listener runs synchronously on the caller's thread, unlike the
	    // null-user failure above, which is posted to the main thread.
	    listener.onInteractor(interactor);
    }

    /**
     * Only the cache entry is dropped; a non-zero user.apiVersion still decides the interactor on
     * the next detectInteractor call.
     */
    public void removeFromCache(final PCUser user) {
	    final String key = user.accountId + "_" + user.userId;
	    this.apiVersions.remove(key);
    }

    /**
     * Overwrites any earlier entry for the same key. saveInteractor passes the raw reported
     * version, including 0.
     */
    public void storeApiVersion(final PCUser user, final int version) {
	    final String key = user.accountId + "_" + user.userId;
	    this.apiVersions.put(key, version);
    }

    /**
     * Returns 0 for a missing key, which is the same value detectInteractor treats as unknown.
     */
    public int getApiVersion(final PCUser user) {
	    final String key = user.accountId + "_" + user.userId;
	    Integer version = this.apiVersions.get(key);
	    return (version == null) ? 0 : version.intValue();
    }

    // Falls back to the previous interactor version until the server accepts one
    public final void checkApiVersion(final PCUser user, final InteractorListener listener, final RequestHandler defaultInteractor) {
        // Each failed attempt recurses through checkLowerVersion with the next lower version.
        // Starting at 5, the worst case is five requests (5, 4, 3, 2, 1) before code 11 is
        // returned.
        PcLogger.info("PCInteractionManager", "Checking for supporting API version " + defaultInteractor.getApiVersion());
        // The listener is informed only from inside this callback, never directly by this method.
        defaultInteractor.requestApiVersion(new InteractionCallback() {
            @Override
            public void onVersion(int version) {
                onVersionDetected(InteractionManager.this, user, listener, version);
            }

            @Override
            public void onFailure(PcNetError error) {
                // Error code 1 ends probing at once and is passed to the listener unchanged. A
                // null error or any other code moves to the next lower interactor. Example: a
                // failure at version 7 builds a version 6 interactor and probes again.
                if (error == null || error.getCode() != 1) {
                    switch (defaultInteractor.getApiVersion()) {
                        case 7:
                            checkLowerVersion(InteractionManager.this, user, listener, new PcNetworkInteractorV6(user.alias, getContext()));
                            break;
                        case 6:
                            checkLowerVersion(InteractionManager.this, user, listener, new NetworkInteractorV5(user.alias, getContext()));
                            break;
                        case 5:
                            checkLowerVersion(InteractionManager.this, user, listener, new NetworkInteractorV4(user.alias, getContext()));
                            break;
                        case 4:
                            checkLowerVersion(InteractionManager.this, user, listener, new NetworkInteractorV3(user.alias, getContext()));
                            break;
                        case 3:
                            checkLowerVersion(InteractionManager.this, user, listener, new PcNetworkInteractorV2(user.alias, getContext()));
                            break;
                        case 2:
                            checkLowerVersion(InteractionManager.this, user, listener, new NetworkInteractorV1(user.alias, getContext()));
                            break;
                        case 1:
                            // Version 1 is the lowest, so a failure there ends detection with code
                            // 11.
                            listener.onFailure(new PcNetError(11));
                            break;
                    }
                }
                else {
                    listener.onFailure(error);
                }
            }

        });
    }

    /**
     * Static relay that lets the anonymous callback reach saveInteractor on the given manager.
     */
    public static void onVersionDetected(
            final InteractionManager manager,
            final PCUser user,
            final InteractorListener listener,
            final int version) {
        manager.saveInteractor(user, listener, version);
    }

    /**
     * Static relay that re-enters checkApiVersion with the lower interactor, forming the step-down
     * loop.
     */
    public static void checkLowerVersion(
            final InteractionManager manager,
            final PCUser user,
            final InteractorListener listener,
            final RequestHandler interactor) {
       manager.checkApiVersion(user, listener, interactor);
    }

    public final void saveInteractor(final PCUser user, final InteractorListener listener, int version) {
        PcLogger.info("PCInteractionManager", "saveInteractor::interactor version = " + version);
        // A reported 0 is stored on the user as 1, but the cache below keeps the raw 0, which
        // getApiVersion later returns as a miss. Example: version 0 gives user.apiVersion 1 and a
        // version 1 interactor.
        user.apiVersion = (version == 0) ? 1 : version;
        storeApiVersion(user, version);
        RequestHandler interactor;
        // The interactor follows the version the server reported, not the one that was probed. Any
        // value outside 2 to 7 gets the version 1 interactor. Example: 9 yields a version 1
        // interactor while user.apiVersion stays 9, so the next detectInteractor call probes
        // again.
        switch (version) {
            case 7:
                interactor = new NetworkInteractorV7(user.alias, getContext());
                break;
            case 6:
                interactor = new PcNetworkInteractorV6(user.alias, getContext());
                break;
            case 5:
                interactor = new NetworkInteractorV5(user.alias, getContext());
                break;
            case 4:
                interactor = new NetworkInteractorV4(user.alias, getContext());
                break;
            case 3:
                interactor = new NetworkInteractorV3(user.alias, getContext());
                break;
            case 2:
                interactor = new PcNetworkInteractorV2(user.alias, getContext());
                break;
            default:
                interactor = new NetworkInteractorV1(user.alias, getContext());
                break;
        }
        listener.onInteractor(interactor);
    }

	/**
	 * user must be non-null, because user.alias is read before any check. A null or empty alias
	 * gives code 4 without contacting the server.
	 */
	public void checkCredentials(final PCUser user, final String password, final CredentialsListener callback) {
		if (user.alias != null && !user.alias.isEmpty()) {
			detectInteractor(user, new InteractorListener() {
				@Override
				public void onInteractor(final RequestHandler interactor) {
					interactor.checkCredentials(user, password, callback);
				}

				@Override
				public void onFailure(PcNetError error) {
					// Detection errors are posted to the main thread, while the interactor call
					// above runs on whatever thread delivered onInteractor.
					SdkManager.runOnMainThread(() -> callback.onError(error));
				}
			});
		} else {
			SdkManager.runOnMainThread(() -> {
				callback.onError(new PcNetError(4));
			});
		}
	}

	/**
	 * Errors use the two slots of onError. Local problems go in the first (PcError 11 for a null
	 * user). Network problems go in the second (PcNetError 4 for a missing alias, or the detection
	 * error).
	 */
	public void confirmTransaction(final PCUser user, final String transactionId, final ConfirmData confirmData, final String sessionId, final EventListener callback) {
		if (user != null) {
			final String alias = user.getAlias();
			if (alias != null && !alias.isEmpty()) {
				this.detectInteractor(user, new InteractorListener() {
					@Override
					public void onInteractor(final RequestHandler interactor) {
						interactor.confirmTransaction(user, transactionId, confirmData, sessionId, callback);
					}

					@Override
					public void onFailure(PcNetError error) {
						SdkManager.runOnMainThread(() -> callback.onError(null, error));
					}
				});
			} else {
				SdkManager.runOnMainThread(() -> {
					callback.onError(null, new PcNetError(4));
				});
			}
		} else {
			SdkManager.runOnMainThread(() -> {
				callback.onError(new PcError(11), null);
			});
		}
	}

	/**
	 * Same guard as checkCredentials: a non-null user is required, and a missing alias gives code 4.
	 */
	public void getCredentialsSalt(final PCUser user, final CredentialsListener callback) {
		if ((user.alias != null) && !user.alias.isEmpty()) {
			detectInteractor(user, new InteractorListener() {
				@Override
				public void onInteractor(final RequestHandler interactor) {
                    interactor.getCredentialsSalt(user, callback);
				}

				@Override
				public void onFailure(PcNetError error) {
					SdkManager.runOnMainThread(() -> callback.onError(error));
				}
			});
		} else {
			SdkManager.runOnMainThread(() -> {
				callback.onError(new PcNetError(4));
			});
		}
	}

    /**
     * Same guard as checkCredentials: a non-null user is required, and a missing alias gives code 4.
     */
    public void activateOnline(final PCUser user, String activationCode, final CredentialsListener callback) {
        if ((user.alias != null) && ! user.alias.isEmpty()) {
            detectInteractor(user, new InteractorListener() {
                @Override
                public void onInteractor(final RequestHandler interactor) {
                    interactor.activateOnline(user, activationCode, callback);
                }

                @Override
                public void onFailure(PcNetError error) {
                    SdkManager.runOnMainThread(() -> callback.onError(error));
                }
            });
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(4));
            });
        }
    }
    
	/**
	 * Same two-slot error reporting as confirmTransaction.
	 */
	public void declineTransaction(final PCUser user, final String transactionId, final DeclineData declineData, final EventListener callback) {
		if (user != null) {
			if ((user.getAlias() != null) && !user.getAlias().isEmpty()) {
				detectInteractor(user, new InteractorListener() {
					@Override
					public void onInteractor(final RequestHandler interactor) {
						interactor.declineTransaction(user, transactionId, declineData, callback);
					}

					@Override
					public void onFailure(PcNetError error) {
						SdkManager.runOnMainThread(() -> callback.onError(null, error));
					}
				});
			} else {
				SdkManager.runOnMainThread(() -> {
					callback.onError(null, new PcNetError(4));
				});
			}
		} else {
			SdkManager.runOnMainThread(() -> {
				callback.onError(new PcError(11), null);
			});
		}
	}

	/**
	 * Same guard as checkCredentials: a non-null user is required, and a missing alias gives code 4.
	 */
	public void setCredentials(final PCUser user, String password, final CredentialsListener callback) {
        if ((user.alias != null) && !user.alias.isEmpty()) {
            detectInteractor(user, new InteractorListener() {
                @Override
                public void onInteractor(final RequestHandler interactor) {
                    interactor.setCredentials(user, password, callback);
                }

                @Override
                public void onFailure(PcNetError error) {
                    SdkManager.runOnMainThread(() -> callback.onError(error));
                }
            });
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(4));
            });
        }
    }

    /**
     * Uses RegularKeysProcessor's shared instance as the KeyGenerator. It adapts
     * RegistrationListener to RegisterCallback, with every callback posted to the main thread.
     */
    public void registerUser(final PCUser user, String pushToken, final PushProvider pushProvider, final RegisterCallback callback) {
        registerUser(user, pushToken, pushProvider, RegularKeysProcessor.getInstance(), new RegistrationListener() {
            @Override
            public void onError(ApiError error) {
                // RegisterCallback only accepts PcNetError, so any other ApiError subtype is
                // replaced by code 3 and its details are lost.
                if (error instanceof PcNetError)
                    SdkManager.runOnMainThread(() -> callback.onError((PcNetError) error));
                else
                    SdkManager.runOnMainThread(() -> callback.onError(new PcNetError(3)));
            }

            @Override
            public void onSuccess() {
                SdkManager.runOnMainThread(callback::onSuccess);
            }
        });
    }

    /**
     * A null user or a null event is reported as PcError 37 in the first slot, before any alias
     * check.
     */
    public void sendEvent(final PCUser user, final PCEvent event, final EventListener callback) {
        if (user == null || event == null) {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcError(37), null);
            });
            return;
        }
        if (user.getAlias() != null && !user.getAlias().isEmpty()) {
            // Users without bit 1 in flags are refused with PcNetError 7 before detection, so no
            // version probe is made for them.
            if (!BitFlags.isBit1(user.flags)) {
                SdkManager.runOnMainThread(() -> {
                    callback.onError(null, new PcNetError(7));
                });
                return;
            }
            detectInteractor(user, new InteractorListener() {
                @Override
                public void onInteractor(final RequestHandler interactor) {
                    interactor.sendEvent(user, event, callback);
                }

                @Override
                public void onFailure(PcNetError error) {
                    SdkManager.runOnMainThread(() -> callback.onError(null, error));
                }
            });
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(null, new PcNetError(4));
            });
        }
    }

    /**
     * A null user gives PcNetError code 3 here rather than PcError 11.
     */
    public void fetchTransactionList(final PCUser user, final TransactionListListener callback) {
        // Every error here is a PcNetError passed to a single-argument onError, unlike the
        // two-slot methods.
        if (user != null) {
            if ((user.getAlias() != null) && !user.getAlias().isEmpty()) {
                detectInteractor(user, new InteractorListener() {
                    @Override
                    public void onInteractor(final RequestHandler interactor) {
                        interactor.fetchTransactionList(user, callback);
                    }

                    @Override
                    public void onFailure(PcNetError error) {
                        SdkManager.runOnMainThread(() -> callback.onError(error));
                    }
                });
            } else {
                SdkManager.runOnMainThread(() -> {
                    callback.onError(new PcNetError(4));
                });
            }
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(3));
            });
        }
    }

    /**
     * Same checks and codes as fetchTransactionList, written as an early return for the null user.
     */
    public void fetchTransaction(final PCUser user, String transactionId, final TransactionDataListener callback) {
        if (user == null) {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(3));
            });
            return;
        }
        if ((user.getAlias() != null) && !user.getAlias().isEmpty()) {
            detectInteractor(user, new InteractorListener() {
                @Override
                public void onInteractor(final RequestHandler interactor) {
                    interactor.fetchTransaction(user, transactionId, callback);
                }

                @Override
                public void onFailure(PcNetError error) {
                    SdkManager.runOnMainThread(() -> callback.onError(error));
                }
            });
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(4));
            });
        }
    }

    /**
     * payload must be non-null, because it is read inside onInteractor. A null user gives PcError
     * 11 in the first slot, and a missing alias gives PcNetError 4 in the second.
     */
    public void downloadTransactionData(final PCUser user, final PCTransaction payload, final ProgressListener callback) {
        if (user != null) {
            if ((user.getAlias() != null) && !user.getAlias().isEmpty()) {
                detectInteractor(user, new InteractorListener() {
                    @Override
                    public void onInteractor(final RequestHandler interactor) {
                        // Below version 3 the interactor is never asked to download: a non-empty
                        // binaryFile is returned through onSuccess, and anything else fails with
                        // PcError 31. At version 3 or above, a payload with no file but with
                        // binary data is downloaded, and one with neither fails with PcError 31.
                        if (interactor.getApiVersion() >= 3) {
                            // A non-empty file is handed back through onSuccess without calling
                            // the interactor. File.length() is 0 for a missing file, so a missing
                            // file counts as empty.
                            if (payload.binaryFile != null && payload.binaryFile.length() > 0L) {
                                SdkManager.runOnMainThread(() -> {
                                    callback.onSuccess(payload);
                                });
                            } else if (payload.hasBinaryData()) {
                                interactor.downloadTransactionData(user, payload, callback);
                            } else {
                                SdkManager.runOnMainThread(() -> {
                                    callback.onError(new PcError(31), null);
                                });
                            }
                        } else if (payload.binaryFile == null || payload.binaryFile.length() == 0L)
                            SdkManager.runOnMainThread(() -> {
                                callback.onError(new PcError(31), null);
                            });
                        else
                            SdkManager.runOnMainThread(() -> {
                                callback.onSuccess(payload);
                            });
                    }

                    @Override
                    public void onFailure(PcNetError error) {
                        SdkManager.runOnMainThread(() -> callback.onError(null, error));
                    }
                });
            } else
                SdkManager.runOnMainThread(() -> {
                    callback.onError(null, new PcNetError(4));
                });
        } else
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcError(11), null);
            });
    }

    /**
     * Sends the optional security events first, then always calls registerUser with the caller's
     * callback.
     */
    public void registerUser(final PCUser user, String pushToken, final PushProvider pushProvider, final KeyGenerator keyGenerator, final RegistrationListener callback) {
        // A null user is reported as code 3 through the RegistrationListener, posted to the main
        // thread.
        if (user == null) {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(3));
            });
            return;
        }
        if ((user.getAlias() != null) && ! user.getAlias().isEmpty()) {
            // The label is assigned before detection so that both the security events and registerUser
            // see the same generated value.
            if (user.label == null)
                user.label = UUID.randomUUID().toString();
            detectInteractor(user, new InteractorListener() {
                @Override
                public void onInteractor(final RequestHandler interactor) {
                    // Security events are sent only for interactors at version 3 or above and
                    // users whose hasFlagBit1 returns true; registration itself does not depend on
                    // this test.
                    if (interactor.getApiVersion() >= 3 && user.hasFlagBit1()) {
                        // Events are fire-and-forget. registerUser runs without waiting for them, and
                        // their failures are only logged.
                        if (SdkManager.getInstance().hasRootAccess()) {
                            // The root check runs first and the high-risk-app check runs
                            // afterwards whatever its result; neither waits for the other's event.
                            PcLogger.warn("PCInteractionManager", "Root access detected, sending event for user " + user.userId);
                            // sendEvent runs its own checks and its own detectInteractor.
                            // user.apiVersion is non-zero by the time onInteractor runs, so when
                            // it is from 1 to 7, that second detection builds the interactor from
                            // it without probing.
                            sendEvent(user, new PCEvent(PCEvent.EventType.RootDetected), new EventListener() {
                                @Override
                                public void onSuccess() {
                                    PcLogger.info("PCInteractionManager", "Event about the root access for user " + user.userId + " was registered");
                                }

                                @Override
                                public void onError(PcError error, PcNetError apiError) {
                                    // Prefers the PcError message over the PcNetError message when
                                    // both are present.
                                    PcLogger.warn("PCInteractionManager", "Could not send event about the root access for user " + user.userId + ": " + ((error == null && apiError == null) ? "unknown reason" : ((error == null) ? apiError : error).getMessage()));
                                }
                            });
                        }
                        // An empty map means no event; a non-empty map is passed with the
                        // HighRiskAppsDetected event.
                        HashMap<String, String> spyApps = SdkManager.getInstance().getSpyApps();
                        if (!spyApps.isEmpty()) {
                            PcLogger.warn("PCInteractionManager", "High risk apps detected, sending event for user " + user.userId);
                            sendEvent(user, new PCEvent(PCEvent.EventType.HighRiskAppsDetected, spyApps), new EventListener() {
                                @Override
                                public void onSuccess() {
                                    PcLogger.info("PCInteractionManager", "Event about high risk apps for user " + user.userId + " was registered");
                                }

                                @Override
                                public void onError(PcError error, PcNetError apiError) {
                                    PcLogger.warn("PCInteractionManager", "Could not send event about high risk apps for user " + user.userId + ": " + ((error == null && apiError == null) ? "unknown reason" : ((error == null) ? apiError : error).getMessage()));
                                }
                            });
                        }
                    }
                    // Runs on every onInteractor path, after any events have been started. The
                    // caller's RegistrationListener receives the interactor's result directly,
                    // with no main-thread post from this method.
                    interactor.registerUser(user, pushToken, pushProvider, keyGenerator, callback);
                }

                @Override
                public void onFailure(PcNetError error) {
                    SdkManager.runOnMainThread(() -> callback.onError(error));
                }
            });
        } else {
            SdkManager.runOnMainThread(() -> {
                callback.onError(new PcNetError(4));
            });
        }
    }
}
