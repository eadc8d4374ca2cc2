/*
 * Runs a login-phase version handshake on its own channel. For remote connections the server sends
 * Hello with its version plus a capability token. The client answers with Reply, carrying its own
 * version and, when the token was present, its installed pack release. onReply then refuses the
 * login if a restart block is active, if the base versions differ, or if the server has a pack
 * release the client's release does not equal. A refusal sends a disconnect packet with a reason
 * and closes the connection once that send finishes.
 */
package kr.zallenex.mod.net;

import java.util.List;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.RestartService;
import kr.zallenex.mod.update.PackRelease;
import kr.zallenex.mod.update.UpdateOffer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.commons.lang3.tuple.Pair;

/** 접속 시 버전을 비교해 불일치면 업데이트 안내와 함께 접속을 거부한다. */
public final class VersionCheck {

	private static final String PROTOCOL = "1";
	/** Hello 버전 꼬리에 붙는 능력 토큰 — 있으면 클라가 설치된 모드팩 릴리스를 답한다. */
	private static final String PACK_CAPABILITY = "#pack1";

	/**
	 * Both version predicates accept any value, so the channel protocol string never blocks a
	 * connection by itself; the real comparison happens in onReply.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("utopia", "version"), () -> PROTOCOL,
			v -> true, v -> true);

	private VersionCheck() {
	}

	/**
	 * 모드 메타데이터의 버전 — 시스템 속성 {@code utopia.debug.version}이 있으면 그것을 우선한다.
	 * 모드를 찾지 못하면 "?".
	 */
	public static String localVersion() {
		String debug = System.getProperty("utopia.debug.version");
		if (debug != null && !debug.isBlank()) {
			return debug;
		}
		return ModList.get().getModContainerById("utopia")
				.map(c -> c.getModInfo().getVersion().toString())
				.orElse("?");
	}

	public static void register() {
		CHANNEL.messageBuilder(Hello.class, 0, NetworkDirection.LOGIN_TO_CLIENT)
				.loginIndex(Hello::getAsInt, Hello::setLoginIndex)
				.encoder(Hello::encode).decoder(Hello::decode)
				// 로컬(통합 서버) 연결엔 보내지 않는다.
				.buildLoginPacketList(local -> local ? List.of()
						: List.of(Pair.of("Utopia version check", new Hello(localVersion()))))
				.consumerNetworkThread(Hello::handle).add();
		CHANNEL.messageBuilder(Reply.class, 1, NetworkDirection.LOGIN_TO_SERVER)
				.loginIndex(Reply::getAsInt, Reply::setLoginIndex)
				.encoder(Reply::encode).decoder(Reply::decode)
				.consumerNetworkThread(HandshakeHandler.indexFirst(VersionCheck::onReply))
				.add();
	}

	/** '+' 뒤 빌드 메타데이터를 뗀 버전 — 메타데이터만 다르면 같은 버전으로 본다. */
	static String base(String version) {
		// Null gives an empty string; e.g. "1.4.2+build7" and "1.4.2 " both become "1.4.2".
		if (version == null) {
			return "";
		}
		int plus = version.indexOf('+');
		return (plus < 0 ? version : version.substring(0, plus)).strip();
	}

	private static void onReply(HandshakeHandler handler, Reply reply,
								java.util.function.Supplier<NetworkEvent.Context> ctx) {
		String server = localVersion();
		ctx.get().setPacketHandled(true);
		// 재시작 때문에 접속이 막혔으면 버전과 무관하게 거부한다.
		Component blocked = RestartService.joinBlocked();
		if (blocked != null) {
			kr.zallenex.mod.Utopia.LOG.info("[Utopia] 재시작 직전이라 접속 거부");
			// Same refusal sequence as the version check below: queue the reason packet, then
			// close with that reason once it has been sent.
			var conn = ctx.get().getNetworkManager();
			conn.m_243124_(new net.minecraft.network.protocol.login
					.ClientboundLoginDisconnectPacket(blocked), PacketSendListener.m_243092_(() -> {
				conn.m_129507_(blocked);
			}));
			conn.m_129540_();
			return;
		}
		// 버전이 같아도 모드팩 릴리스가 다르면 막는다 — 서버에 릴리스가 정해져 있을 때만 따진다.
		String release = PackRelease.serverRevision(base(server));
		// An empty server release turns the pack check off; otherwise a client that sent no
		// release (null) never matches. E.g. server "r5" and client "r4" are refused even with
		// equal versions.
		boolean needsPack = !release.isEmpty() && !release.equals(reply.installedRelease);
		// Versions are compared without build metadata, so "1.4.2+a" and "1.4.2+b" pass.
		if (base(server).equals(base(reply.version)) && !needsPack) {
			return;
		}
		Utopia.LOG.info("[Utopia] 업데이트 필요: 클라이언트 {} / 서버 {} / 모드팩 차이 {}",
				reply.version, server, needsPack);
		var conn = ctx.get().getNetworkManager();
		// The last argument tells the notice whether the client reported any release at all.
		Component reason = UpdateOffer.notice(release,
				UtopiaConfig.SERVER.downloadUrl.get(), reply.installedRelease != null);
		// 거부 사유 패킷을 보낸 뒤 연결을 끊는다.
		conn.m_243124_(new net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket(reason),
				PacketSendListener.m_243092_(() -> conn.m_129507_(reason)));
		conn.m_129540_();
	}

	/**
	 * Sent from server to client during login; the channel stores the login index through
	 * setLoginIndex and reads it back through getAsInt.
	 */
	public static final class Hello implements java.util.function.IntSupplier {
		private int loginIndex;
		final String version;

		Hello(String version) {
			this.version = version;
		}

		void setLoginIndex(int i) {
			this.loginIndex = i;
		}

		@Override
		public int getAsInt() {
			return loginIndex;
		}

		void encode(FriendlyByteBuf b) {
			// The token is appended to the version and decode keeps it attached, which is why
			// handle tests the version with endsWith.
			b.m_130072_(version + PACK_CAPABILITY, 64);
		}

		static Hello decode(FriendlyByteBuf b) {
			return new Hello(b.m_130136_(64));
		}

		void handle(java.util.function.Supplier<NetworkEvent.Context> ctx) {
			ctx.get().setPacketHandled(true);
			String local = localVersion();
			// A release is looked up only when the server's Hello carries the token; otherwise
			// installed stays null and Reply omits the field.
			String installed = version.endsWith(PACK_CAPABILITY)
					? PackRelease.installedRevision(base(local)) : null;
			CHANNEL.reply(new Reply(local, installed), ctx.get());
		}
	}

	public static final class Reply implements java.util.function.IntSupplier {
		private int loginIndex;
		final String version;
		/** 클라가 보낸 모드팩 릴리스 — null이면 릴리스를 보내지 않은 클라. */
		final String installedRelease;

		Reply(String version, String installedRelease) {
			this.version = version;
			this.installedRelease = installedRelease;
		}

		void setLoginIndex(int i) {
			this.loginIndex = i;
		}

		@Override
		public int getAsInt() {
			return loginIndex;
		}

		void encode(FriendlyByteBuf b) {
			b.m_130072_(version, 64);
			// The release is written only when present and without a presence flag, so decode
			// infers it from the remaining bytes.
			if (installedRelease != null) {
				b.m_130072_(installedRelease, 64);
			}
		}

		static Reply decode(FriendlyByteBuf b) {
			String version = b.m_130136_(64);
			// Any readable bytes after the version are taken as the release, and a reply without
			// them decodes with null.
			return new Reply(version, b.isReadable() ? b.m_130136_(64) : null);
		}
	}
}
