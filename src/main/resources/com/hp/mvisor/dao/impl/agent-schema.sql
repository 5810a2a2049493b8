-- The agent store: one row an agent; managed and status hold AgentStatus values.
CREATE TABLE IF NOT EXISTS agent (
    ip VARCHAR(45) NOT NULL,
    managed VARCHAR(16) NOT NULL,
    status VARCHAR(16) NOT NULL
);
