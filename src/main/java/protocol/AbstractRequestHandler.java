/*
 * Works by double dispatch: each request's handle method calls the handler method for its own
 * type, so a subclass overrides only the methods it serves. Every default either refuses through
 * unsupported or forwards to another method. Each method from handleCreateSender to the end
 * forwards to handleSessionRequest, so overriding that one method catches all of them at once.
 */
package protocol;

import dispatch.Acknowledgement;
import dispatch.Signal;

/**
 * One handle method per request type. A request a subclass does not handle is answered as
 * unsupported, so its sender does not wait; the session requests first pass through
 * handleSessionRequest.
 */
public abstract class AbstractRequestHandler {

    public void handleHandshake(HandshakeRequest request) {
        unsupported(request);
    }

    public void handleAuthKey(AuthKeyRequest request) {
        unsupported(request);
    }

    public void handleAuth(AuthRequest request) {
        unsupported(request);
    }

    public void handleMetaData(MetaDataRequest request) {
        unsupported(request);
    }

    public void handleClientId(ClientIdRequest request) {
        unsupported(request);
    }

    public void handleSetClientId(SetClientIdRequest request) {
        unsupported(request);
    }

    public void handleConnectionStart(ConnectionStartRequest request) {
        unsupported(request);
    }

    public void handleConnectionStop(ConnectionStopRequest request) {
        unsupported(request);
    }

    public void handleCreateSession(CreateSessionRequest request) {
        unsupported(request);
    }

    /**
     * CloseSessionRequest is a SessionRequest, yet its handle calls this method, which refuses
     * directly instead of reaching handleSessionRequest.
     */
    public void handleCloseSession(CloseSessionRequest request) {
        unsupported(request);
    }

    public void handleTemporaryDestination(TemporaryDestinationRequest request) {
        unsupported(request);
    }

    public void handleDeleteDestination(DeleteDestinationRequest request) {
        unsupported(request);
    }

    public void handleCreateConsumer(CreateConsumerRequest request) {
        unsupported(request);
    }

    public void handleNameExchange(NameExchangeRequest request) {
        unsupported(request);
    }

    public void handleServerRequest(ServerRequest request) {
        unsupported(request);
    }

    /**
     * Signals get no refusal: the default body is empty, so a signal is dropped silently unless a
     * subclass overrides this.
     */
    public void handleSignal(Signal signal) {
    }

    public void handleSessionRequest(SessionRequest request) {
        // Every forwarding method below reaches this by default, so an AckRequest, for example, is
        // refused unless this or handleAck is overridden.
        unsupported(request);
    }

    public void handleCreateSender(CreateSenderRequest request) {
        handleSessionRequest(request);
    }

    public void handleCreatePublisher(CreatePublisherRequest request) {
        handleSessionRequest(request);
    }

    public void handleCloseProducer(CloseProducerRequest request) {
        handleSessionRequest(request);
    }

    public void handleRoutingEnvelope(RoutingEnvelope request) {
        handleSessionRequest(request);
    }

    public void handleExecute(ExecuteRequest request) {
        handleSessionRequest(request);
    }

    public void handleRollback(RollbackRequest request) {
        handleSessionRequest(request);
    }

    public void handleCreateReceiver(CreateReceiverRequest request) {
        handleSessionRequest(request);
    }

    public void handleConsume(ConsumeRequest request) {
        handleSessionRequest(request);
    }

    public void handleDurableSubscribe(DurableSubscribeRequest request) {
        handleSessionRequest(request);
    }

    public void handleUnsubscribe(UnsubscribeRequest request) {
        handleSessionRequest(request);
    }

    public void handleCloseConsumer(CloseConsumerRequest request) {
        handleSessionRequest(request);
    }

    public void handleConsumerStart(ConsumerStartRequest request) {
        handleSessionRequest(request);
    }

    public void handleSetListener(SetListenerRequest request) {
        handleSessionRequest(request);
    }

    public void handleReceive(ReceiveRequest request) {
        handleSessionRequest(request);
    }

    public void handleAck(AckRequest request) {
        handleSessionRequest(request);
    }

    public void handleSessionRecover(SessionRecoverRequest request) {
        handleSessionRequest(request);
    }

    public void handleCreateBrowser(CreateBrowserRequest request) {
        handleSessionRequest(request);
    }

    public void handleBrowse(BrowseRequest request) {
        handleSessionRequest(request);
    }

    public void handleCloseBrowser(CloseBrowserRequest request) {
        handleSessionRequest(request);
    }

    protected void unsupported(Acknowledgement request) {
        // The reason names the runtime class, e.g. "Unsupported request: protocol.AckRequest" for
        // an acknowledgement that reaches the default path.
        request.refuse("Unsupported request: " + request.getClass().getName());
    }
}
