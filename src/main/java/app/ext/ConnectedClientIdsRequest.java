package app.ext;

import request.Request;

/**
 * Asks a node for the ids of the clients its session store holds as connected.
 */
public class ConnectedClientIdsRequest implements Request {

}
