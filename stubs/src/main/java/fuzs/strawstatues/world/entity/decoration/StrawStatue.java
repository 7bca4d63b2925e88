// Stand-in for Straw Statues's StrawStatue: the statue entity's scale, rotations and profile.
package fuzs.strawstatues.world.entity.decoration;

import java.util.Optional;
import net.minecraft.world.item.component.ResolvableProfile;

public class StrawStatue {
    public float entityScaleO;
    public Object entityRotationsO;

    public float getEntityScale() {
        // Zero here, not the statue's scale. The rotations are null and the profile is empty.
        return 0;
    }

    public Object getEntityRotations() {
        return null;
    }

    public Optional<ResolvableProfile> getProfile() {
        return Optional.empty();
    }
}
