package app.ext;

import request.Request;

/**
 * Asks a node for the ids of all client sessions in its local store.
 */
public class AllClientsRequest implements Request {

}
