package app.ext;

import request.Request;

/**
 * Asks a node for the clients whose channels are registered on it.
 */
public class ConnectedClientsRequest implements Request {

}
