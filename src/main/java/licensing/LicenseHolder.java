package licensing;

import annotations.NotNull;

import status.NodeStatus;

/**
 * Something that carries a node's licence.
 */
public interface LicenseHolder {

    @NotNull NodeStatus getLicense();
}
