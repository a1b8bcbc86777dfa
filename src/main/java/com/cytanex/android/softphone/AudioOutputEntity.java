/*
 * Value object pairing an audio output type with its display name.
 */
package com.cytanex.android.softphone;

import com.cytanex.android.helpers.PhoneHelper;

import java.util.Objects;

public class AudioOutputEntity {

    public PhoneHelper.EAudioOuput mOutputType;
    public String mOutputName;

    public AudioOutputEntity(PhoneHelper.EAudioOuput type, String name) {
        mOutputType = type;
        mOutputName = name;
    }

    public PhoneHelper.EAudioOuput getOutputType() {
        return mOutputType;
    }

    public String getOutputName() {
        return mOutputName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioOutputEntity that = (AudioOutputEntity) o;
        // Two entries are equal when both type and name match, and Objects.equals treats two null
        // names as equal. hashCode uses the same two fields, so equal entries hash alike in sets
        // and lookups.
        return mOutputType == that.mOutputType && Objects.equals(mOutputName, that.mOutputName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mOutputType, mOutputName);
    }
}
