/*
 * Immutable reply entry holding a name, a size in bytes, a ResponseState and a sizes map; all
 * fields are final and the map is an ImmutableMap.
 */
package transfer_status;

import com.google.common.collect.ImmutableMap;

public class FileResponse
{
    /**
     * ListFilesCallback counts each entry here as one file.
     */
    private final ImmutableMap<String, Integer> sizes;
    private final String name;
    private final long size;
    private final ResponseState state;

    public FileResponse(ImmutableMap<String, Integer> sizes, String name, long size, ResponseState state)
    {
        this.sizes = sizes;
        this.name = name;
        this.size = size;
        this.state = state;
    }

    public ImmutableMap<String, Integer> getSizes()
    {
        return this.sizes;
    }

    public String getName()
    {
        return this.name;
    }

    public long getSize()
    {
        return this.size;
    }

    public ResponseState getState()
    {
        return this.state;
    }

}
