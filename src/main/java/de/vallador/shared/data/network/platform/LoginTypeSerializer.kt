/*
 * Maps LoginType to and from its integer code, so serialized data carries numbers such as 2 for
 * SAML rather than enum names.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LoginTypeSerializer : KSerializer<LoginType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LoginType", PrimitiveKind.INT)

    override fun serialize(
        encoder: Encoder,
        value: LoginType,
    ) = encoder.encodeInt(value.type)

    /**
     * Unknown codes such as 0 or 7 decode to EMAIL_PASSWORD through fromInt instead of throwing.
     */
    override fun deserialize(decoder: Decoder): LoginType = LoginType.fromInt(decoder.decodeInt())
}
