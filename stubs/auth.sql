-- Stand-in for Supabase's own `auth` schema (GoTrue's users and the auth.uid()/auth.email()
-- helpers that PostgREST exposes through request.jwt.claims). Loaded before supabase/schema.sql.
create extension if not exists pgcrypto;
create schema if not exists auth;
create table if not exists auth.users (
  id uuid primary key default gen_random_uuid(),
  email text unique not null,
  created_at timestamptz not null default now()
);
create or replace function auth.uid() returns uuid language sql stable as $$
  select nullif(current_setting('request.jwt.claims', true)::json->>'sub', '')::uuid
$$;
create or replace function auth.email() returns text language sql stable as $$
  select nullif(current_setting('request.jwt.claims', true)::json->>'email', '')
$$;
