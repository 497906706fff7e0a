package com.taldalio.login;

import app.push.NcmReceiverService;

/**
 *
 * Stub class for the ncm receiver service
 *
 */
public class NCMIntentService extends NcmReceiverService {

}
