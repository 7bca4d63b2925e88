package com.example.createtickcontroller.client.flw;

import dev.engine_room.flywheel.api.model.Mesh;

/** Pooling state attached to a configured mesh: its base mesh and where it
 * was uploaded in the shared vertex buffer. */
public interface FlwPooledMeshDuck {
    /** The base mesh. */
    Mesh ctc$mesh();

    /** First vertex in the shared vertex buffer. */
    int ctc$baseVertex();
    /**
     * Counted in vertices, unlike the byte offset below.
     */
    void ctc$setBaseVertex(int baseVertex);

    /** The uploaded byte size. */
    int ctc$uploadedBytes();
    /**
     * Together, the byte size and offset locate this mesh's upload in the shared buffer.
     */
    void ctc$setUploadedBytes(int uploadedBytes);

    /** The byte offset this mesh was uploaded at. */
    int ctc$uploadedOffset();
    void ctc$setUploadedOffset(int uploadedOffset);
}
